// Part of the backend stand-in: the personal centre and the profile (User/userinfo, User/update_car_user_state,
// User/update_users, User/huozhu_heard, User/update_password, Common/get_bank_list), the pictures they keep
// (served back by Registration's Uploads/file), and the pages that the centre and the publishing screen open.
package backend;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Profile {
	private Profile() {
	}

	/** What userinfo tells of a user besides bank_name and the counts: the fields of the four profile forms. */
	private static final String[] INFO = { "user_name", "user_type", "user_state", "heard1", "cellphone", "bank_id",
			"bank_num", "sex", "id_card", "chepai", "dr_num", "dri_num", "yyzzh", "swdjh", "dlxszh", "address",
			"driveimg", "drivingimg", "car_img1", "car_img2", "photograph", "bus_img", "tax_img", "road_img", "idcardimg" };
	/** The fields that update_users takes from a form; each form sends its own few. */
	private static final String[] EDITABLE = { "user_name", "cellphone", "bank_id", "bank_num", "sex", "id_card",
			"chepai", "dr_num", "dri_num", "yyzzh", "swdjh", "dlxszh", "address" };
	/** The pictures that update_users keeps, by the name of their file field. */
	private static final String[] PICTURES = { "driveimg", "drivingimg", "car_img1", "car_img2", "photograph",
			"bus_img", "tax_img", "road_img", "idcardimg" };
	/** The publishing pages: the kind of transport each action takes, and its name. */
	private static final String[][] KINDS = { { "domestic", "国内专车运输" }, { "pier", "码头拖柜运输" },
			{ "zg", "中港专车运输" }, { "international", "国际海运" }, { "trade", "内贸海运" }, { "cargo", "空运" },
			{ "guarantee", "零担" } };
	private static final String[] ORDER_STATES = { "", "待付款", "待确认", "已完成" };

	static void register(final Backend backend) {
		// the seeded pictures are written in data.json as base64
		for (Map<String, Object> upload : backend.table("uploads")) {
			if (upload.get("data") instanceof String) {
				upload.put("data", Base64.getDecoder().decode((String) upload.get("data")));
			}
		}
		backend.route("User/userinfo", call -> {
			Map<String, Object> user = backend.find("users", "id", call.get("user_id"));
			if (user == null) {
				return status(1, "用户不存在");
			}
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			for (String field : INFO) {
				info.put(field, Backend.text(user.get(field)));
			}
			Map<String, Object> bank = backend.find("banks", "attr_id", Backend.text(user.get("bank_id")));
			info.put("bank_name", bank == null ? "" : Backend.text(bank.get("attr_name")));
			String id = call.get("user_id");
			info.put("msgcount", Integer.toString(Tabs.messages(backend, m -> Tabs.unread(m, id)).size()));
			info.put("ordercount", Integer.toString(Tabs.orders(backend, group(user), id, "").size()));
			Map<String, Object> answer = status(0, "");
			answer.put("userInfo", info);
			return answer;
		});
		backend.route("User/update_car_user_state", call -> {
			Map<String, Object> user = backend.find("users", "id", call.get("user_id"));
			if (user == null) {
				return status(1, "用户不存在");
			}
			if (!"car".equals(group(user))) {
				return status(1, "只有车主可以设置状态");
			}
			if (!call.get("user_state").equals("1") && !call.get("user_state").equals("2")) {
				return status(1, "状态错误");
			}
			user.put("user_state", call.get("user_state"));
			return status(0, "状态已更新");
		});
		backend.route("User/update_users", call -> {
			Map<String, Object> user = backend.find("users", "id", call.get("user_id"));
			if (user == null) {
				return status(1, "用户不存在");
			}
			Map<String, Object> owner = backend.find("users", "cellphone", call.get("cellphone"));
			if (owner != null && owner != user) {
				return status(1, "该手机号已被其他用户使用");
			}
			for (String field : EDITABLE) {
				if (call.params.containsKey(field)) {
					user.put(field, call.get(field));
				}
			}
			for (String field : PICTURES) {
				if (call.files.containsKey(field)) {
					user.put(field, keep(backend, user, field, call.files.get(field)));
				}
			}
			return status(0, "修改成功");
		});
		backend.route("User/huozhu_heard", call -> {
			Map<String, Object> user = backend.find("users", "id", call.get("user_id"));
			if (user == null) {
				return status(1, "用户不存在");
			}
			if (!call.files.containsKey("heard")) {
				return status(1, "请选择头像图片");
			}
			user.put("heard1", keep(backend, user, "heard1", call.files.get("heard")));
			return status(0, "头像上传成功");
		});
		backend.route("User/update_password", call -> {
			Map<String, Object> user = backend.find("users", "id", call.get("user_id"));
			if (user == null) {
				return status(1, "用户不存在");
			}
			if (call.get("password").isEmpty()) {
				return status(1, "新密码不能为空");
			}
			if (!call.get("password").equals(call.get("pwd_confirm"))) {
				return status(1, "两次输入的密码不一致");
			}
			user.put("password", call.get("password"));
			return status(0, "修改成功");
		});
		backend.route("Common/get_bank_list", call -> {
			Map<String, Object> answer = status(0, "");
			answer.put("list", backend.table("banks"));
			return answer;
		});
		registerPages(backend);
	}

	/** The pages of the centre's links and the publishing screen's cells, built from the user's data. */
	private static void registerPages(final Backend backend) {
		backend.route("User/get_carsource_list", call -> page(backend, call.get("user_id"), "我的发布",
				sources(backend, "carsources", s -> Backend.is(s, "user_id", call.get("user_id")))));
		backend.route("User/get_goodssource_list", call -> page(backend, call.get("user_id"), "我的发布",
				sources(backend, "goodssources", s -> Backend.is(s, "user_id", call.get("user_id")))));
		backend.route("Collect/collect_goods_list", call -> page(backend, call.get("user_id"), "我的收藏",
				sources(backend, "goodssources", s -> collected(backend, call.get("user_id"), "goods", s))));
		backend.route("Collect/collect_car_list", call -> page(backend, call.get("user_id"), "我的收藏",
				sources(backend, "carsources", s -> collected(backend, call.get("user_id"), "car", s))));
		backend.route("Carsource/goods_set_list", call -> page(backend, call.get("user_id"), "我的下订",
				orderItems(Tabs.orders(backend, "car", call.get("user_id"), ""))));
		backend.route("Goodssource/car_set_list", call -> page(backend, call.get("user_id"), "我的下订",
				orderItems(Tabs.orders(backend, "goods", call.get("user_id"), ""))));
		backend.route("User/user_bank", call -> {
			Map<String, Object> user = backend.find("users", "id", call.get("user_id"));
			Map<String, Object> bank = user == null ? null
					: backend.find("banks", "attr_id", Backend.text(user.get("bank_id")));
			return page(backend, call.get("user_id"), "我的银行卡", bank == null ? "<p>尚未绑定银行卡</p>"
					: "<p>" + bank.get("attr_name") + "</p><p>卡号：" + Backend.text(user.get("bank_num")) + "</p>");
		});
		backend.route("User/user_rank", call -> {
			Map<String, Object> user = backend.find("users", "id", call.get("user_id"));
			return page(backend, call.get("user_id"), "会员等级", user == null ? ""
					: "<p>" + user.get("user_name") + "：" + Backend.text(user.get("rank")) + "</p>");
		});
		// a publishing page lists the user's sources of its kind; its form posts a new one back to the same page
		for (final String[] group : new String[][] { { "Carsource", "carsources", "车源" },
				{ "Goodssource", "goodssources", "货源" } }) {
			for (final String[] kind : KINDS) {
				backend.route(group[0] + "/" + kind[0], call -> {
					String id = call.get("user_id");
					if (backend.find("users", "id", id) == null) {
						return null;
					}
					if (!call.get("from").isEmpty() && !call.get("to").isEmpty()) {
						Map<String, Object> source = new LinkedHashMap<String, Object>();
						source.put("id", Integer.toString(backend.table(group[1]).size() + 1));
						source.put("user_id", id);
						source.put("kind", kind[0]);
						for (String field : new String[] { "from", "to", "detail" }) {
							source.put(field, call.get(field));
						}
						backend.table(group[1]).add(source);
					}
					return page(backend, id, kind[1] + group[2] + "发布",
							sources(backend, group[1], s -> Backend.is(s, "user_id", id) && Backend.is(s, "kind", kind[0]))
									+ "<form method='post'>出发地 <input name='from'> 目的地 <input name='to'><br>"
									+ "说明 <input name='detail'> <button>发布</button></form>");
				});
			}
		}
	}

	/** An answer whose status is a number, as these screens' callers read it. */
	private static Map<String, Object> status(int code, String info) {
		Map<String, Object> answer = Backend.answer("", info);
		answer.put("status", code);
		return answer;
	}

	/** Keeps an uploaded picture and gives its path, relative to the site's root, as the screens load it. */
	private static String keep(Backend backend, Map<String, Object> user, String field, byte[] data) {
		String path = "Uploads/file/name/" + user.get("id") + "_" + field + "_" + backend.table("uploads").size()
				+ ".jpg";
		Map<String, Object> upload = new LinkedHashMap<String, Object>();
		upload.put("path", path);
		upload.put("data", data);
		backend.table("uploads").add(upload);
		return path;
	}

	/** Drivers and logistics firms (user_type 1, 2) take orders as car, shippers (3, 4) as goods. */
	private static String group(Map<String, Object> user) {
		return SignIn.inGroup("1", Backend.text(user.get("user_type"))) ? "car" : "goods";
	}

	private static boolean collected(Backend backend, String user, String kind, Map<String, Object> source) {
		return !backend.select("collects", c -> Backend.is(c, "user_id", user) && Backend.is(c, "kind", kind)
				&& Backend.is(c, "source_id", Backend.text(source.get("id")))).isEmpty();
	}

	private static String sources(Backend backend, String table, Predicate<Map<String, Object>> which) {
		StringBuilder items = new StringBuilder("<ul>");
		for (Map<String, Object> s : backend.select(table, which)) {
			String kind = Backend.text(s.get("kind"));
			for (String[] k : KINDS) {
				kind = k[0].equals(kind) ? k[1] : kind;
			}
			items.append("<li>").append(s.get("from")).append(" → ").append(s.get("to")).append("（").append(kind)
					.append("）").append(Backend.text(s.get("detail"))).append("</li>");
		}
		return items.append("</ul>").toString();
	}

	private static String orderItems(List<Map<String, Object>> orders) {
		StringBuilder items = new StringBuilder("<ul>");
		for (Map<String, Object> o : orders) {
			items.append("<li>").append(o.get("id")).append(" ").append(o.get("route")).append(" ")
					.append(o.get("goods")).append(" ").append(ORDER_STATES[Integer.parseInt(Backend.text(o.get("state")))])
					.append("</li>");
		}
		return items.append("</ul>").toString();
	}

	/** A page for a known user; none (404) for an unknown one. */
	private static String page(Backend backend, String user, String title, String body) {
		if (backend.find("users", "id", user) == null) {
			return null;
		}
		return "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h3>" + title + "</h3>"
				+ body + "</body></html>";
	}
}
