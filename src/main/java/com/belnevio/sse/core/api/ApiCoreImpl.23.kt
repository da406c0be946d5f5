package com.belnevio.sse.core.api

import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import kotlinx.coroutines.q0_2

internal class ApiCoreImpl(
    private val dependency: IDependency,
    private val shieldUseCaseGo: IShieldUseCaseGO,
    private val apiEvaluation: IApiEvaluation,
    private val whiteBoxFeature: IWhiteBoxFeature,
    private val licensesUseCase: ILicensesUseCase,
    private val requestCore: IRequestCore,
    private val cryptoFeature: IDependency.CryptoFeature,
) : IApiCore {

    /**
     * 从WhiteBox读取数据
     * @param name WhiteBox条目名称
     * @param policies 限制策略数组
     * @return InMobileResult<ByteArray> 读取的数据字节数组
     */
    override suspend fun whiteBoxReadItem(
        name: String,
        policies: Array<WhiteboxPolicy>,
    ): InMobileResult<ByteArray> {
        // The same MMECore instance serves both the initialization check and the read.
        val mmeCore = MMECore.getInstance()

        // 检查SDK是否已初始化
        if (!mmeCore.isInitialized()) {
            // Initialization is checked first, so an uninitialized SDK reports code 1379 even when
            // no entitlement is present.
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1379", "Device is not initialized")
        }

        // 检查Entitlements('INMOBILE'或'INAUTHENTICATE')
        if (!hasEntitlement(Entitlements.INMOBILE) && !hasEntitlement(Entitlements.INAUTHENTICATE))
            // Either entitlement is enough. This error is returned only when both INMOBILE and
            // INAUTHENTICATE are missing.
            return InMobileResult.errorResult(
                "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                "1285",
                "InMobile is not provisioned for the SDK"
            )

        // 在协程作用域中读取
        return q0_2.b { mmeCore.readBytesIfExists(name, policies) }
    }

}
