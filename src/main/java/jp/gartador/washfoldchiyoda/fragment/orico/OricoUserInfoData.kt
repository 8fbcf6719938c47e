package jp.gartador.washfoldchiyoda.fragment.orico

/**
 * ユーザー情報
 */
data class OricoUserInfoData(
    var id: Int = 0,
    var customerCode: String? = "",
    var email: String? = "",
    var mobilePhone: String? = "",
    var hasPasscode: Boolean = false,
    var affiliateId: String? = "",
    var hasTopicUnread: Boolean = false,
    var receiveSms: String? = "",
    var passwordExpiredAt: String? = "",
    var tellChange: String? = "",
    var emailChange: String? = "",
)
