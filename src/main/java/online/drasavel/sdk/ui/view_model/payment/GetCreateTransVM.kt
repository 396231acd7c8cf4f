/*
 * Sends each new DataCreateTransPostAPI from callAPI through postCreateTrans for a
 * TransactionModel; the default body it starts with is filtered out.
 */
package online.drasavel.sdk.ui.view_model.payment

import online.drasavel.sdk.data.model.TransactionModel
import online.drasavel.sdk.data.model.data_api.DataCreateTransPostAPI
import online.drasavel.sdk.data.repository.UserRepository
import online.drasavel.sdk.ui.view_model.RequestVM

class GetCreateTransVM : RequestVM<DataCreateTransPostAPI, TransactionModel>(DataCreateTransPostAPI(), UserRepository()::postCreateTrans)
