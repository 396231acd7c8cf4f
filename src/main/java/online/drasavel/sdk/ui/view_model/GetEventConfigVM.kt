/*
 * Sends a pair of a string and a DataEventConfigPostAPI to postEventConfig; the starting pair is
 * filtered out, so nothing goes until callAPI.
 */
package online.drasavel.sdk.ui.view_model

import online.drasavel.sdk.data.model.DataEventButtonModel
import online.drasavel.sdk.data.model.data_api.DataEventConfigPostAPI
import online.drasavel.sdk.data.repository.UserRepository

class GetEventConfigVM : RequestVM<Pair<String, DataEventConfigPostAPI>, DataEventButtonModel>(
    "" to DataEventConfigPostAPI(), UserRepository()::postEventConfig
)
