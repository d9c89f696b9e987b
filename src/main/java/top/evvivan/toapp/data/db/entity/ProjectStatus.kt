/*
 * Four states a project row can be in; DRAFT is the default for new rows.
 */
package top.evvivan.toapp.data.db.entity

/**
 * Lifecycle of a project. Stored by name (see Converters), so names must not change.
 */
enum class ProjectStatus {
    DRAFT,
    GENERATING,
    GENERATED,
    FAILED
}
