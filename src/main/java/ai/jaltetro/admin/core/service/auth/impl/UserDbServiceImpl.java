/*
 * Stores and reads user accounts: each method goes through the user repository and returns
 * mapper-built response objects instead of entities. Reads run in read-only transactions and
 * writes in read-write ones. A missing user surfaces as NoSuchElementException for single-user
 * lookups, updates, deletes and password changes, while the batch lookup just leaves missing ids
 * out. Password handling is split: register expects a hash computed by the caller, while
 * changePassword hashes the raw value itself through the password security service.
 */
package ai.jaltetro.admin.core.service.auth.impl;

import ai.jaltetro.admin.core.dto.auth.RegisterUserRequest;
import ai.jaltetro.admin.core.dto.auth.UpdateUserRequest;
import ai.jaltetro.admin.core.dto.auth.UserDetailResponse;
import ai.jaltetro.admin.core.dto.auth.UserSummaryResponse;
import ai.jaltetro.admin.core.entity.auth.UserEntity;
import ai.jaltetro.admin.core.mapper.auth.UserMapper;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.service.auth.PasswordSecurityService;
import ai.jaltetro.admin.core.service.auth.UserDbService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserDbServiceImpl implements UserDbService {

    private final UserRepository userRepository;
    private final PasswordSecurityService passwordSecurityService;

    public UserDbServiceImpl(UserRepository userRepository,
                              PasswordSecurityService passwordSecurityService) {
        this.userRepository = userRepository;
        this.passwordSecurityService = passwordSecurityService;
    }

    @Override
    @Transactional
    public UserDetailResponse register(RegisterUserRequest request, String hashedPassword) {
        // The password argument goes to the mapper as given, and this method does no hashing of
        // its own, so the caller must pass an already hashed value.
        UserEntity entity = UserMapper.toEntity(request, hashedPassword);
        UserEntity saved = userRepository.save(entity);
        return UserMapper.toDetail(saved);
    }

    @Override
    @Transactional(readOnly = true)
    public UserDetailResponse getUserById(Long id) {
        UserEntity entity = userRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("User not found with id: " + id));
        return UserMapper.toDetail(entity);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, UserDetailResponse> getUsersByIds(Collection<Long> ids) {
        // A null or empty id collection short-circuits to an empty map without touching the
        // repository.
        if (ids == null || ids.isEmpty()) {
            return Map.of();
        }
        // Ids with no matching row are simply absent from the result; for example, ids 1, 2 and 99
        // with only 1 and 2 stored give a two-entry map keyed 1 and 2.
        return userRepository.findAllById(ids).stream()
                .collect(Collectors.toMap(UserEntity::getId, UserMapper::toDetail));
    }

    @Override
    @Transactional(readOnly = true)
    public UserDetailResponse getUserByEmail(String email) {
        UserEntity entity = userRepository.findByEmail(email)
                .orElseThrow(() -> new NoSuchElementException("User not found with email: " + email));
        return UserMapper.toDetail(entity);
    }

    @Override
    @Transactional(readOnly = true)
    public List<UserSummaryResponse> listUsers() {
        return userRepository.findAll().stream()
                .map(UserMapper::toSummary)
                .toList();
    }

    @Override
    @Transactional
    public UserDetailResponse updateUser(Long id, UpdateUserRequest request) {
        // The mapper applies the request to the managed entity, and the saved result is what gets
        // mapped back, so the response reflects stored values.
        UserEntity entity = userRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("User not found with id: " + id));
        UserMapper.updateEntity(entity, request);
        UserEntity saved = userRepository.save(entity);
        return UserMapper.toDetail(saved);
    }

    @Override
    @Transactional
    public void deleteUser(Long id) {
        // Unlike role deletion, a missing user is an error here rather than a silent no-op.
        if (!userRepository.existsById(id)) {
            throw new NoSuchElementException("User not found with id: " + id);
        }
        userRepository.deleteById(id);
    }

    @Override
    @Transactional
    public void changePassword(Long id, String newPassword) {
        UserEntity entity = userRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("User not found with id: " + id));
        // 密码哈希化，与注册流程保持一致
        String hashedPassword = passwordSecurityService.hashPassword(newPassword);
        entity.setPassword(hashedPassword);
        // Only the hash is set on the entity, so the raw newPassword is not written by this
        // method.
        userRepository.save(entity);
    }
}
