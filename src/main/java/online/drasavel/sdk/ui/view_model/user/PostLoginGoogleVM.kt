/*
 * Posts DataLoginGooglePostAPI through postLoginGoogle for a UserModel; a newer callAPI cancels
 * the running request, as flatMapLatest keeps only the latest.
 */
package online.drasavel.sdk.ui.view_model.user

import online.drasavel.sdk.data.model.UserModel
import online.drasavel.sdk.data.model.data_api.DataLoginGooglePostAPI
import online.drasavel.sdk.data.repository.UserRepository
import online.drasavel.sdk.ui.view_model.RequestVM

class PostLoginGoogleVM : RequestVM<DataLoginGooglePostAPI, UserModel>(DataLoginGooglePostAPI(), UserRepository()::postLoginGoogle)
