/*
 * Plain holder for a bank or list-dialog option: an id and the name that BankListAdapter shows in
 * each row.
 */
package com.bradano.entity;

//银行（也用作列表对话框的选项），字段名与银行列表JSON一致
public class Bank {
	private String attr_id;
	private String attr_name;

	public String getAttr_id() {
		return attr_id;
	}

	public void setAttr_id(String attr_id) {
		this.attr_id = attr_id;
	}

	public String getAttr_name() {
		return attr_name;
	}

	public void setAttr_name(String attr_name) {
		this.attr_name = attr_name;
	}
}
