/*
 * Names the four kinds of change an Edit makes.
 */
package org.zalvotix.admin.domains

enum class EditMode { ADD, SET, DELETE, DELETE_VALUES }
