/*
 * One row in the super-admin management list. It combines account fields (id, email, source,
 * names) with management state. That state is whether the user is protected, which membership type
 * applies, and the role display name. The service fills each field through the setters.
 */
package ai.jaltetro.admin.core.dto.auth;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 超级管理员管理列表项
 */
@Schema(description = "User row in super-admin management")
public class SuperAdminUserResponse {

    /**
     * A boxed Long, unlike the string id in the login user info.
     */
    @Schema(description = "User id", example = "1")
    private Long userId;

    @Schema(description = "Email", example = "admin@example.com")
    private String email;

    /**
     * A free-form string with the same kinds of values as the login user info's registerSource.
     */
    @Schema(description = "Register source", example = "LOCAL")
    private String registerSource;

    /**
     * Filled with the email by the service.
     */
    @Schema(description = "Username", example = "admin@example.com")
    private String username;

    @Schema(description = "Profile display name")
    private String profileUsername;

    /**
     * Copied as is and may be null, since these fields are optional when users are created.
     */
    @Schema(description = "First name")
    private String firstName;

    @Schema(description = "Last name")
    private String lastName;

    /**
     * True for whitelisted operators, who cannot be demoted or reset through this API.
     */
    @Schema(description = "Whether the user is a protected (whitelisted) operator")
    private boolean operatorProtected;

    /**
     * The values are only documented; the field is a plain string, so the service must set one of
     * these three.
     */
    @Schema(description = "Membership type", allowableValues = {"super-admin", "promotable", "provisioned-scoped"})
    private String membershipType;

    /**
     * Role display name; left null for promotable users.
     */
    @Schema(description = "Role display name")
    private String roleName;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRegisterSource() {
        return registerSource;
    }

    public void setRegisterSource(String registerSource) {
        this.registerSource = registerSource;
    }

    /**
     * Kept as its own field even though the service fills it with the email, so clients can read
     * it under either name.
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProfileUsername() {
        return profileUsername;
    }

    public void setProfileUsername(String profileUsername) {
        this.profileUsername = profileUsername;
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
     * The is-prefixed getter exposes the JavaBeans property operatorProtected.
     */
    public boolean isOperatorProtected() {
        return operatorProtected;
    }

    public void setOperatorProtected(boolean operatorProtected) {
        this.operatorProtected = operatorProtected;
    }

    public String getMembershipType() {
        return membershipType;
    }

    /**
     * For example, a row of type promotable has a null roleName.
     */
    public void setMembershipType(String membershipType) {
        this.membershipType = membershipType;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
