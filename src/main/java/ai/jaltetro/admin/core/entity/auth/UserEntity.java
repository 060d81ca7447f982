/*
 * Maps one row of the users table for JPA, with a field and a getter and setter pair per column
 * and no logic of its own. The id and the two timestamps come from the database, so they are null
 * on a new instance until it is saved or read back.
 */
package ai.jaltetro.admin.core.entity.auth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity of a user account (table users). The password holds a BCrypt hash; the database sets
 * the created and updated times.
 */
@Entity
@Table(name = "users")
public class UserEntity {

    /**
     * Assigned by the database's identity column on insert and null before the first persist, so
     * it cannot serve as a key for a user that has not been saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Not null and unique, so saving a second user with the same email text fails at flush with a
     * constraint violation. The check compares the stored text, so variants in case or whitespace
     * count as different emails unless callers normalize them first.
     */
    @Column(name = "email", nullable = false, unique = true, length = 255)
    private String email;

    /**
     * The column allows null, so a row can exist without any password hash.
     */
    @Column(name = "password", length = 255)
    private String password;

    @Column(name = "first_name", length = 100)
    private String firstName;

    @Column(name = "last_name", length = 100)
    private String lastName;

    // Shown as the profile user name; the native SQL reads it as users.username.
    @Column(name = "username", length = 255)
    private String profileDisplayName;

    // LOCAL, ADMIN_PROVISIONED, or an SSO source; see RegisterSourcePolicy.
    @Column(name = "register_source", length = 32)
    private String registerSource;

    /**
     * Boxed, so the value can be null as well as true or false, and unboxing it without a null
     * check throws.
     */
    @Column(name = "login_page_allowed")
    private Boolean loginPageAllowed;

    @Column(name = "status")
    private Integer status;

    /**
     * JPA never writes this column because insertable and updatable are false, so setCreatedAt
     * only changes the in-memory object. The stored value is the one the database sets.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    private LocalDateTime createdAt;

    /**
     * Read-only to JPA in the same way as createdAt, so the value comes from the database and
     * setUpdatedAt never reaches the row.
     */
    @Column(name = "updated_at", insertable = false, updatable = false)
    private LocalDateTime updatedAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getProfileDisplayName() {
        return profileDisplayName;
    }

    public void setProfileDisplayName(String profileDisplayName) {
        this.profileDisplayName = profileDisplayName;
    }

    public String getRegisterSource() {
        return registerSource;
    }

    public void setRegisterSource(String registerSource) {
        this.registerSource = registerSource;
    }

    public Boolean getLoginPageAllowed() {
        return loginPageAllowed;
    }

    public void setLoginPageAllowed(Boolean loginPageAllowed) {
        this.loginPageAllowed = loginPageAllowed;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }
}
