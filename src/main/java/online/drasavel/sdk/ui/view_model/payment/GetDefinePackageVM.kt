/*
 * Sends DataDefinePackagePostAPI through postDefinePackage and hands back the raw JsonElement, not
 * parsed into a model; the starting body is never sent.
 */
package online.drasavel.sdk.ui.view_model.payment

import kotlinx.serialization.json.JsonElement
import online.drasavel.sdk.data.model.data_api.DataDefinePackagePostAPI
import online.drasavel.sdk.data.repository.UserRepository
import online.drasavel.sdk.ui.view_model.RequestVM

class GetDefinePackageVM : RequestVM<DataDefinePackagePostAPI, JsonElement>(DataDefinePackagePostAPI(), UserRepository()::postDefinePackage)
