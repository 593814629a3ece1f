// Part of the backend stand-in: the main screen's tabs. Message and order counts, the pages the tabs open
// (built from the same messages, orders and articles), the version check and the app files it names.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Tabs {
	private Tabs() {
	}

	/** Order states: 1 待付款 (not paid), 2 待确认 (to confirm), 3 已完成 (done); "" is every order. */
	private static final String[][] ORDER_PAGES = { { "order_list", "", "全部订单" }, { "not_pay_order", "1", "待付款订单" },
			{ "confirmed_order", "2", "待确认订单" }, { "done_order", "3", "已完成订单" } };

	static void register(final Backend backend) {
		backend.route("Feedback/msgcount", call -> {
			String user = call.get("user_id");
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("count1", messages(backend, m -> unread(m, user)).size());
			answer.put("count2", messages(backend, m -> unread(m, user) && Backend.is(m, "type", "1")).size());
			answer.put("count3", messages(backend, m -> unread(m, user) && Backend.is(m, "type", "2")).size());
			answer.put("count4", messages(backend, m -> Backend.is(m, "to_id", user) && Backend.is(m, "is_read", "1")).size());
			answer.put("count5", messages(backend, m -> Backend.is(m, "from_id", user)).size());
			return answer;
		});
		backend.route("Feedback/inbox_list", call -> {
			String user = call.get("user_id"), type = call.get("type");
			return messagePage(backend, "未读信息", messages(backend,
					m -> unread(m, user) && (type.isEmpty() || Backend.is(m, "type", type))));
		});
		backend.route("Feedback/look_list", call -> messagePage(backend, "已读信息",
				messages(backend, m -> Backend.is(m, "to_id", call.get("user_id")) && Backend.is(m, "is_read", "1"))));
		backend.route("Feedback/outbox_list", call -> messagePage(backend, "发件箱",
				messages(backend, m -> Backend.is(m, "from_id", call.get("user_id")))));
		for (final String group : new String[] { "car", "goods" }) {
			backend.route("Order/" + group + "_order_count", call -> {
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				String[] keys = { "all_count", "not_pay_count", "confirmed_count", "done_count" };
				for (int i = 0; i < keys.length; i++) {
					answer.put(keys[i], orders(backend, group, call.get("user_id"), ORDER_PAGES[i][1]).size());
				}
				return answer;
			});
			for (final String[] page : ORDER_PAGES) {
				backend.route("Order/" + group + "_" + page[0], call -> {
					StringBuilder items = new StringBuilder();
					for (Map<String, Object> o : orders(backend, group, call.get("user_id"), page[1])) {
						items.append("<li>").append(o.get("id")).append(" ").append(o.get("route")).append(" ")
								.append(o.get("goods")).append("</li>");
					}
					return html(page[2], "<ul>" + items + "</ul>");
				});
			}
		}
		backend.route("Article/help_center", call -> article(backend.find("articles", "name", "help_center")));
		backend.route("Article/call_center", call -> article(backend.find("articles", "name", "call_center")));
		backend.route("Article/article_info", call -> article(backend.find("articles", "id", call.get("id"))));
		backend.route("User/feedback", call -> {
			Map<String, Object> user = backend.find("users", "id", call.get("user_id"));
			if (user == null) {
				return null;
			}
			if (!call.get("content").isEmpty()) {
				Map<String, Object> feedback = new LinkedHashMap<String, Object>();
				feedback.put("user_id", call.get("user_id"));
				feedback.put("content", call.get("content"));
				backend.table("feedback").add(feedback);
			}
			StringBuilder body = new StringBuilder("<p>").append(user.get("user_name")).append("，欢迎提出意见</p><ul>");
			for (Map<String, Object> f : backend.table("feedback")) {
				if (Backend.is(f, "user_id", call.get("user_id"))) {
					body.append("<li>").append(f.get("content")).append("</li>");
				}
			}
			body.append("</ul><form method='post'><textarea name='content'></textarea><button>提交</button></form>");
			return html("意见反馈", body);
		});
		backend.route("Common/Version", call -> {
			Map<String, Object> latest = backend.table("version").get(0);
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("version", Backend.text(latest.get("version")));
			answer.put("download", Backend.text(latest.get("download")));
			return answer;
		});
		// the app file of a version: its name is the last part of that version's download address
		backend.route("Uploads/download", call -> {
			String name = call.path.substring(call.path.lastIndexOf('/') + 1);
			for (Map<String, Object> v : backend.table("version")) {
				if (Backend.text(v.get("download")).endsWith("/" + name)) {
					String version = "xunhangwang " + Backend.text(v.get("version")) + "\n";
					byte[] line = version.getBytes(StandardCharsets.UTF_8);
					byte[] file = new byte[Integer.parseInt(Backend.text(v.get("size")))];
					for (int i = 0; i < file.length; i++) {
						file[i] = line[i % line.length];
					}
					return file;
				}
			}
			return null;
		});
	}

	static boolean unread(Map<String, Object> m, String user) {
		return Backend.is(m, "to_id", user) && Backend.is(m, "is_read", "0");
	}

	static List<Map<String, Object>> messages(Backend backend, Predicate<Map<String, Object>> which) {
		return backend.select("messages", which);
	}

	/** The orders of the user in the group (car: as the driver, goods: as the shipper), in that state or all. */
	static List<Map<String, Object>> orders(Backend backend, String group, String user, String state) {
		return backend.select("orders",
				o -> Backend.is(o, group + "_user_id", user) && (state.isEmpty() || Backend.is(o, "state", state)));
	}

	private static String messagePage(Backend backend, String title, List<Map<String, Object>> messages) {
		StringBuilder items = new StringBuilder();
		for (Map<String, Object> m : messages) {
			Map<String, Object> from = backend.find("users", "id", Backend.text(m.get("from_id")));
			items.append("<li>").append(from == null ? "系统" : from.get("user_name")).append("：")
					.append(m.get("title")).append("</li>");
		}
		return html(title, "<ul>" + items + "</ul>");
	}

	private static String article(Map<String, Object> a) {
		return a == null ? null : html(Backend.text(a.get("title")), "<p>" + a.get("content") + "</p>");
	}

	private static String html(String title, CharSequence body) {
		return "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h3>" + title
				+ "</h3>" + body + "</body></html>";
	}
}
