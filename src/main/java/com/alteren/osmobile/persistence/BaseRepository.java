package com.alteren.osmobile.persistence;

/**
 * Common root of the repository contracts.
 */
public interface BaseRepository {
}
