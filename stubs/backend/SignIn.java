// Part of the backend stand-in: sign-in (User/login, User/code2, User/code_login, Common/get_user_id).
package backend;

import java.util.Map;

final class SignIn {
	private SignIn() {
	}

	/** Login type 1 (车主) takes user_type 1 or 2, type 2 (货主) takes 3 or 4. */
	static boolean inGroup(String type, String userType) {
		return ("1".equals(type) && ("1".equals(userType) || "2".equals(userType)))
				|| ("2".equals(type) && ("3".equals(userType) || "4".equals(userType)));
	}

	static Map<String, Object> signedIn(Map<String, Object> user) {
		Map<String, Object> answer = Backend.answer("0", "登录成功");
		answer.put("token", Backend.text(user.get("id")));
		answer.put("user_type", Backend.text(user.get("user_type")));
		return answer;
	}

	static void register(final Backend backend) {
		backend.route("User/login", call -> {
			Map<String, Object> user = backend.find("users", "cellphone", call.get("cellphone"));
			if (user == null) {
				return Backend.answer("1", "该手机号未注册");
			}
			if (!Backend.text(user.get("password")).equals(call.get("password"))) {
				return Backend.answer("1", "密码错误");
			}
			if (!inGroup(call.get("type"), Backend.text(user.get("user_type")))) {
				return Backend.answer("1", "身份选择错误");
			}
			return signedIn(user);
		});
		backend.route("Common/get_user_id", call -> Backend.answer(
				backend.find("users", "id", call.get("user_id")) == null ? "1" : "0", call.get("user_id")));
		backend.route("User/code2", call -> {
			if (backend.find("users", "cellphone", call.get("cellphone")) == null) {
				return Backend.answer("1", "该手机号未注册");
			}
			return backend.sendCode(call.get("cellphone"));
		});
		backend.route("User/code_login", call -> {
			Map<String, Object> user = backend.find("users", "cellphone", call.get("cellphone"));
			if (!backend.codeMatches(call.get("session_id"), call.get("cellphone"), call.get("phonecode"))) {
				return Backend.answer("1", "验证码错误");
			}
			if (user == null || !Backend.text(user.get("user_type")).equals(call.get("user_type"))) {
				return Backend.answer("1", "用户类型错误");
			}
			return signedIn(user);
		});
	}
}
