package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.RegisterUserRequest;
import ai.jaltetro.admin.core.dto.auth.UpdateUserRequest;
import ai.jaltetro.admin.core.dto.auth.UserDetailResponse;
import ai.jaltetro.admin.core.dto.auth.UserSummaryResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 系统用户服务接口。
 */
public interface UserDbService {

    /**
     * 用户注册。
     *
     * @param request 注册请求
     * @param registerSource 注册来源
     * @return 注册成功的用户信息
     */
    UserDetailResponse register(RegisterUserRequest request, String registerSource);

    /**
     * 根据ID查询用户。
     *
     * @param id 用户ID
     * @return 用户详情
     */
    UserDetailResponse getUserById(Long id);

    /**
     * 按 ID 集合批量查询用户。
     *
     * @param ids 用户 ID 集合
     * @return userId → {@link UserDetailResponse}
     */
    Map<Long, UserDetailResponse> getUsersByIds(Collection<Long> ids);

    /**
     * 根据邮箱查询用户。
     *
     * @param email 邮箱
     * @return 用户详情
     */
    UserDetailResponse getUserByEmail(String email);

    /**
     * 查询所有用户。
     *
     * @return 用户列表
     */
    List<UserSummaryResponse> listUsers();

    /**
     * 更新用户。
     *
     * @param id 用户ID
     * @param request 更新请求
     * @return 更新后的用户信息
     */
    UserDetailResponse updateUser(Long id, UpdateUserRequest request);

    /**
     * 删除用户。
     *
     * @param id 用户ID
     */
    void deleteUser(Long id);

    /**
     * 修改用户密码。
     *
     * @param id 用户ID
     * @param newPassword 新密码
     */
    void changePassword(Long id, String newPassword);
}
