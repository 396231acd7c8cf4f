/*
 * Posts DataLoginPostAPI through postLogin for a UserModel; callAPI returns the view model itself,
 * so a caller can chain reading response.
 */
package online.drasavel.sdk.ui.view_model.user

import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataLoginPostAPI
import online.drasavel.sdk.data.repository.UserRepository
import online.drasavel.sdk.ui.view_model.RequestVM

class PostLoginVM : RequestVM<DataLoginPostAPI, UserModel>(DataLoginPostAPI(), UserRepository()::postLogin)
