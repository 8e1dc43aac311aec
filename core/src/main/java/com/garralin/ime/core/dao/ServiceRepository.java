/*
 * CRUD access to services of every kind, plus lookups and deletion by name.
 */
package com.garralin.ime.core.dao;

import com.garralin.ime.core.entity.Service;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * deleteByName flushes pending changes before its bulk delete, so a service with that name saved
 * earlier in the same transaction is removed as well.
 */
public interface ServiceRepository extends CrudRepository<Service, String> {

    /**
     * Derived query. It returns null when no service has this name.
     */
    Service findByName(String name);

    boolean existsByName(String name);

    /**
     * 按名称立即删除, 同一事务内可再保存同名服务
     */
    @Transactional
    @Modifying(flushAutomatically = true)
    @Query("delete from Service s where s.name = ?1")
    int deleteByName(String name);
}
