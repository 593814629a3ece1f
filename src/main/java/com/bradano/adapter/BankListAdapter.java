/*
 * Shows a list of Bank objects in a ListView, one row per element with its attr_name; getCount,
 * getItem and getView all read the same list given to the constructor, and each row is inflated
 * from bank_list_item.
 */
package com.bradano.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradano.entity.Bank;
import com.bradano.xunhangwang.R;

import java.util.List;

//列表对话框的适配器，每行显示attr_name
public class BankListAdapter extends BaseAdapter {
	private Context context;
	private List<Bank> list;

	public BankListAdapter(Context context, List<Bank> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the ListView passes one and inflates only when there is
		// none; the text is set on every call, so a recycled row never keeps the previous bank's
		// name.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.bank_list_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.banke_list_item_text);
		text.setText(list.get(position).getAttr_name());
		return convertView;
	}
}
