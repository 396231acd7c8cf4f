/*
 * Posts DataRegisterPostAPI through postRegister for a UserModel; the bound reference builds this
 * view model's own UserRepository at construction.
 */
package online.drasavel.sdk.ui.view_model.user

import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataRegisterPostAPI
import online.drasavel.sdk.data.repository.UserRepository
import online.drasavel.sdk.ui.view_model.RequestVM

class PostRegisterVM : RequestVM<DataRegisterPostAPI, UserModel>(DataRegisterPostAPI(), UserRepository()::postRegister)
