package ru.elvalix.store.model.update

/**
 * Gson target for the update config JSON.
 */
data class Update (

	val version : Int,
	val title : String?,
	val description : String?,
	val url : String
)
