/*
 * Keeps one shared instance, created on the first getInstance call, holding a token and account
 * name that callers set and later read back.
 */
package beans;

public class YoutubeToken {
	private static YoutubeToken Instance = null;

	private String Token;
	private String account_name;

	public static YoutubeToken getInstance() {
		if (Instance == null) {
			Instance = new YoutubeToken();
		}
		return Instance;
	}

	public void setAccountName(String account) {
		this.account_name = account;
	}

	public void setToken(String token) {
		this.Token = token;
	}

	public String getAccountName() {
		return account_name;
	}

	public String getToken() {
		return Token;
	}
}
