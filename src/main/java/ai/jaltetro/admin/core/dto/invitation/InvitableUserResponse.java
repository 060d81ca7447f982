/*
 * Carries one invite candidate as a plain getter/setter bean, keyed by userId rather than id. It
 * holds both the two name parts and a separate profileDisplayName that this class does not derive
 * from them, and any field not set stays null.
 */
package ai.jaltetro.admin.core.dto.invitation;

/**
 * A user who may be invited into the searched scope.
 */
public class InvitableUserResponse {

    private Long userId;
    private String email;
    private String firstName;
    private String lastName;
    private String profileDisplayName;

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getProfileDisplayName() { return profileDisplayName; }
    public void setProfileDisplayName(String profileDisplayName) { this.profileDisplayName = profileDisplayName; }
}
