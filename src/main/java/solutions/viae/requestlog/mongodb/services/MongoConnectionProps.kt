/*
 * Groups MongoDB addresses, user, password and authentication source for connecting.
 */
package solutions.viae.requestlog.mongodb.services

data class MongoConnectionProps(
    val mongoServerAddresses: List<String>,
    val mongoUser: String,
    val mongoPassword: String,
    val mongoSource: String
)
