/*
 * Binds RequestVM to postConfig of a new UserRepository; the starting DataConfigPostAPI() is
 * filtered out, so nothing is sent.
 */
package online.drasavel.sdk.ui.view_model

import online.drasavel.sdk.data.model.ConfigModel
import online.drasavel.sdk.data.model.data_api.DataConfigPostAPI
import online.drasavel.sdk.data.repository.UserRepository

class GetConfigVM : RequestVM<DataConfigPostAPI, ConfigModel>(DataConfigPostAPI(), UserRepository()::postConfig)
