// Stand-in for the read-only repository of the outside database-management library, which can't be
// had here; the library's caller hands an implementation to MongoDbRequestLogService.init.
package solutions.viae.databasemanagement.core.api.repositories

import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.domain.Response

data class Database(val name: String)

interface ReadOnlyDatabasesRepository {
    fun get(databaseId: DatabaseId): Response<Database>

    fun getActiveDatabaseId(environment: Environment, applicationName: String): Response<DatabaseId>
}
