/*
 * Holds one user's profile and login data as a mutable bean without JPA annotations, so it is not
 * mapped to a table by itself. Every field is a reference that starts null until a setter runs.
 * Login name, email and profile username are kept as three separate fields.
 */
package ai.jaltetro.admin.core.entity.auth;

/**
 * 用户领域对象：id 为字符串形式，username 为登录名（邮箱），createdAt 为 ISO-8601 文本。
 */
public class User {

    private String id;
    private String username;
    private String email;
    /**
     * Holds whatever string the caller sets; no hashing or masking happens in this class.
     */
    private String password;
    private String firstName;
    private String lastName;
    private String nickname;
    /**
     * Separate from username, so the two can hold different values.
     */
    private String profileUsername;
    private String registerSource;
    /**
     * A Boolean, so null is distinct from false. Unboxing it directly, as in if
     * (user.getLoginPageAllowed()), throws NullPointerException when it is unset.
     */
    private Boolean loginPageAllowed;
    private String createdAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getProfileUsername() {
        return profileUsername;
    }

    public void setProfileUsername(String profileUsername) {
        this.profileUsername = profileUsername;
    }

    public String getRegisterSource() {
        return registerSource;
    }

    public void setRegisterSource(String registerSource) {
        this.registerSource = registerSource;
    }

    /**
     * Returns the boxed value as is, possibly null.
     */
    public Boolean getLoginPageAllowed() {
        return loginPageAllowed;
    }

    public void setLoginPageAllowed(Boolean loginPageAllowed) {
        this.loginPageAllowed = loginPageAllowed;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
