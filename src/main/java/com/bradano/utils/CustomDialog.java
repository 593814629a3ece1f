/*
 * Builds a selection dialog with a title, a list of Bank rows and a cancel button, styled with
 * R.style.Dialog. Builder gathers the values through chained setters; create() sets
 * dialog_normal_layout and wires its views. Tapping a row reports the row's position to the
 * listener given to the Builder and then dismisses the dialog. The negative button only calls its
 * own listener, so that listener must dismiss the dialog if the dialog should close.
 */
package com.bradano.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bradano.adapter.BankListAdapter;
import com.bradano.entity.Bank;
import com.bradano.xunhangwang.R;

import java.util.List;

//带标题、列表和取消按钮的选择对话框
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.Dialog);
	}

	public static class Builder {
		public interface OnCustomDialogListener {
			void back(int position);
		}

		private Context context;
		private OnCustomDialogListener listener;
		private String title;
		private List<Bank> list;
		private String negativeButtonText;
		private DialogInterface.OnClickListener negativeButtonListener;

		public Builder(Context context, OnCustomDialogListener listener) {
			this.context = context;
			this.listener = listener;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setList(List<Bank> list) {
			this.list = list;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonListener = listener;
			return this;
		}

		/**
		 * Call setList and setNegativeButton first: the adapter sizes itself from the list, and a
		 * negative-button click calls its listener directly.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			dialog.setContentView(R.layout.dialog_normal_layout);
			((TextView) dialog.findViewById(R.id.title)).setText(title);
			ListView listView = (ListView) dialog.findViewById(R.id.dialoglist);
			listView.setAdapter(new BankListAdapter(context, list));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position is the row index in the list passed to setList, so the caller
					// maps it back to its Bank.
					listener.back(position);
					dialog.dismiss();
				}
			});
			Button negativeButton = (Button) dialog.findViewById(R.id.negativeButton);
			negativeButton.setText(negativeButtonText);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					negativeButtonListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			return dialog;
		}
	}
}
