/*
 * One app entry; only select and progress change after construction.
 */
package ru.elvalix.store.model.apps

data class Result (

	val description : String?,
	val title : String?,
	val url : String,
	val category : String,
	var select : Boolean,
	var progress : Int
)
