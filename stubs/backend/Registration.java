// Part of the backend stand-in: registration (User/code, User/register), the certificate pictures
// (User/chezhu_driver_img, User/chezhu_wuliu_img, User/huozhu_geren_img, User/huozhu_qiye_img, served back
// from Uploads/file/name/{name}).
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

final class Registration {
	private Registration() {
	}

	/** The form's fields that are kept on the new user (the code, its session and the repeated password are not). */
	private static final String[] USER_FIELDS = { "user_type", "user_name", "sex", "id_card", "dr_num", "dri_num",
			"chepai", "yyzzh", "swdjh", "dlxszh", "address", "cellphone", "password" };

	static void register(final Backend backend) {
		backend.route("User/code", call -> backend.sendCode(call.get("cellphone")));
		backend.route("User/register", call -> {
			if (!backend.codeMatches(call.get("session_id"), call.get("cellphone"), call.get("phonecode"))) {
				return Backend.answer("1", "验证码错误");
			}
			if (!call.get("password").equals(call.get("ref_password"))) {
				return Backend.answer("1", "两次输入的密码不一致");
			}
			if (backend.find("users", "cellphone", call.get("cellphone")) != null) {
				return Backend.answer("1", "该手机号已注册");
			}
			long id = 0;
			for (Map<String, Object> user : backend.table("users")) {
				id = Math.max(id, Long.parseLong(Backend.text(user.get("id"))));
			}
			Map<String, Object> user = new LinkedHashMap<String, Object>();
			user.put("id", Long.toString(id + 1));
			for (String field : USER_FIELDS) {
				if (call.params.containsKey(field)) {
					user.put(field, call.get(field));
				}
			}
			backend.table("users").add(user);
			Map<String, Object> answer = Backend.answer("0", "注册成功");
			answer.put("token", user.get("id"));
			return answer;
		});
		for (String action : new String[] { "chezhu_driver_img", "chezhu_wuliu_img", "huozhu_geren_img",
				"huozhu_qiye_img" }) {
			backend.route("User/" + action, call -> {
				Map<String, Object> user = backend.find("users", "id", call.get("user_id"));
				if (user == null) {
					return Backend.answer("1", "用户不存在");
				}
				for (Map.Entry<String, byte[]> file : call.files.entrySet()) {
					// the stored file's path, relative to the site's root, as the profile screens load it
					String path = "Uploads/file/name/" + user.get("id") + "_" + file.getKey() + "_"
							+ backend.table("uploads").size() + ".jpg";
					Map<String, Object> upload = new LinkedHashMap<String, Object>();
					upload.put("path", path);
					upload.put("data", file.getValue());
					backend.table("uploads").add(upload);
					user.put(file.getKey(), path);
				}
				return Backend.answer("0", "图片上传成功");
			});
		}
		backend.route("Uploads/file", call -> {
			Map<String, Object> upload = backend.find("uploads", "path", "Uploads/file/name/" + call.get("name"));
			return upload == null ? null : upload.get("data");
		});
	}
}
