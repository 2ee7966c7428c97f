/*
 * Holds the mutable list of app entries parsed from JSON.
 */
package ru.elvalix.store.model.apps

data class Apps (

	var result : MutableList<Result>
)
