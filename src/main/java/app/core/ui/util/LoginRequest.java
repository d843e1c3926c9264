package app.core.ui.util;

/** The login request under this version's name: see {@link app.core.ui.account.LoginRequest}. */
public class LoginRequest extends app.core.ui.account.LoginRequest {
}
