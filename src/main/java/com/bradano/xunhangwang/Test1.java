/*
 * Fills the list in dialog_normal_layout with five Bank entries, each named "aaa", through
 * BankListAdapter. The class extends Activity directly, so none of the BaseActivity helpers used
 * by the other screens apply here.
 */
package com.bradano.xunhangwang;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.bradano.adapter.BankListAdapter;
import com.bradano.entity.Bank;

import java.util.ArrayList;
import java.util.List;

public class Test1 extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_normal_layout);
		ListView listView=(ListView)findViewById(R.id.dialoglist);
		List<Bank> items=new ArrayList<Bank>();
		Bank bank=new Bank();
		bank.setAttr_name("aaa");
		items.add(bank);
		Bank bank1=new Bank();
		bank1.setAttr_name("aaa");
		items.add(bank1);
		Bank bank2=new Bank();
		bank2.setAttr_name("aaa");
		items.add(bank2);
		Bank bank3=new Bank();
		bank3.setAttr_name("aaa");
		items.add(bank3);
		Bank bank4=new Bank();
		bank4.setAttr_name("aaa");
		items.add(bank4);
		// The adapter gets this activity as its context and the entries in insertion order.
		BankListAdapter bankListAdapter=new BankListAdapter(Test1.this, items);
		listView.setAdapter(bankListAdapter);
	}

}
