/*
 * Response body for a successful login or registration. It carries the issued JWT and a UserInfo
 * snapshot. The two-argument constructor builds that snapshot by copying the fields of a User
 * entity. Clients therefore get a fixed set of profile fields and not the entity itself.
 */
package ai.jaltetro.admin.core.dto.auth;

import ai.jaltetro.admin.core.entity.auth.User;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 登录/注册成功响应（token + 用户信息）
 */
@Schema(description = "Login response carrying the JWT and the signed-in user's basic info")
public class LoginResponse {

    /**
     * Passed through as a string; this class does not check or parse it.
     */
    @Schema(description = "JWT access token")
    private String token;

    /**
     * A copy of the user's public fields; the password is never included.
     */
    @Schema(description = "Signed-in user info")
    private UserInfo user;

    /**
     * Leaves both token and user null.
     */
    public LoginResponse() {
    }

    /**
     * A null user gives a response with a null user field.
     */
    public LoginResponse(String token, User user) {
        this.token = token;
        // Copies the entity into a UserInfo at construction time, so later changes to the User do
        // not show up in this response.
        this.user = user == null ? null : new UserInfo(user);
    }

    public String getToken() {
        return token;
    }

    /**
     * Set separately from user, so the token and the user can be given at different times.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public UserInfo getUser() {
        return user;
    }

    /**
     * Takes a ready UserInfo, which skips the copy from a User that the constructor does.
     */
    public void setUser(UserInfo user) {
        this.user = user;
    }

    /**
     * 前端可见的用户信息
     */
    @Schema(description = "User info returned after login")
    public static class UserInfo {

        /**
         * A string rather than a Long, matching the type returned by User.getId().
         */
        @Schema(description = "User id", example = "1")
        private String id;

        /**
         * For locally registered users this is the email.
         */
        @Schema(description = "Username", example = "user@example.com")
        private String username;

        /**
         * Copied as is and may be null when the user has none.
         */
        @Schema(description = "Nickname")
        private String nickname;

        @Schema(description = "Email", example = "user@example.com")
        private String email;

        @Schema(description = "First name", example = "John")
        private String firstName;

        @Schema(description = "Last name", example = "Doe")
        private String lastName;

        @Schema(description = "Profile username")
        private String profileUsername;

        /**
         * The values named in the description are examples; the field itself accepts any string.
         */
        @Schema(description = "Register source, e.g. LOCAL, ADMIN_PROVISIONED or an SSO source", example = "LOCAL")
        private String registerSource;

        /**
         * Leaves every field null.
         */
        public UserInfo() {
        }

        /**
         * Copies the fields from the given user; it must not be null.
         */
        public UserInfo(User user) {
            // A field-by-field copy of eight values; a User with null fields gives null fields
            // here.
            this.id = user.getId();
            this.username = user.getUsername();
            this.nickname = user.getNickname();
            this.email = user.getEmail();
            this.firstName = user.getFirstName();
            this.lastName = user.getLastName();
            this.profileUsername = user.getProfileUsername();
            this.registerSource = user.getRegisterSource();
        }

        /**
         * Serialized as a string, so a numeric id reaches the client in quotes.
         */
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

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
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

        /**
         * Not derived from firstName or lastName; it is copied straight from the User.
         */
        public String getProfileUsername() {
            return profileUsername;
        }

        public void setProfileUsername(String profileUsername) {
            this.profileUsername = profileUsername;
        }

        /**
         * Clients can use this to tell how the account was created, for example LOCAL.
         */
        public String getRegisterSource() {
            return registerSource;
        }

        public void setRegisterSource(String registerSource) {
            this.registerSource = registerSource;
        }
    }
}
