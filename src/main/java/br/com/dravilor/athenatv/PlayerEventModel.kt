/*
 * Pairs a PlayerEvent with its parameters; parametersAsJson serializes only the parameters, not
 * the name.
 */
package br.com.dravilor.athenatv

import com.google.gson.Gson
import java.io.Serializable

data class PlayerEventModel(
    val name: PlayerEvent,
    val parameters: PlayerEventParams
) : Serializable {
    val parametersAsJson: String
        get() = Gson().toJson(parameters)
}
