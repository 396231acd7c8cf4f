/*
 * Runs postChargeToGame of its own UserRepository for each new DataChargeToGamePostAPI given to
 * callAPI; the starting default body is never sent.
 */
package online.drasavel.sdk.ui.view_model.payment

import online.drasavel.sdk.data.model.ChargeToGameResultModel
import online.drasavel.sdk.data.model.data_api.DataChargeToGamePostAPI
import online.drasavel.sdk.data.repository.UserRepository
import online.drasavel.sdk.ui.view_model.RequestVM

class GetChargeToGameVM : RequestVM<DataChargeToGamePostAPI, ChargeToGameResultModel>(DataChargeToGamePostAPI(), UserRepository()::postChargeToGame)
