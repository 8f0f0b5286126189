/*
 * Holds one 悦豆 ledger entry with its signed change and the balances before and after it.
 */
package com.ralvero.yeyu.data

// 悦豆一笔流水
data class BeanTxn(
    val id: Long,
    val txnNo: String,
    val bizType: String,        // REGISTER_BONUS / RECHARGE / ACCOUNT_CREATE / CHANGE_PHONE ...
    val changeAmount: Int,      // 正=收入 负=支出
    val beforeBalance: Int,
    val afterBalance: Int,
    val remark: String,
    val createdAt: String
) {
    /**
     * Known bizType codes map to fixed labels; any other code shows remark instead, or bizType
     * itself when remark is blank.
     */
    val title: String
        get() = when (bizType) {
            "REGISTER_BONUS" -> "注册赠送"
            "RECHARGE" -> "充值"
            "ACCOUNT_CREATE" -> "新建账号"
            "CHANGE_PHONE" -> "变更手机号"
            else -> remark.ifBlank { bizType }
        }
}
