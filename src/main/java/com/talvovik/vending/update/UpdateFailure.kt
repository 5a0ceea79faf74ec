/*
 * Turns a caught exception or an HTTP status code into a Failure that pairs a FailureKind with a
 * Chinese message for the operator. from() matches by exception type, so the socket subclasses and
 * SSLException must stay above SocketException and IOException. http() handles a few status codes
 * specially.
 */
package com.talvovik.vending.update

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * 把底层异常翻译成可读的中文原因。
 *
 * 顺序要紧：子类（如 [ConnectException]、[NoRouteToHostException]）须先于其父类
 * [SocketException]、[IOException] 匹配。
 */
object UpdateFailure {

    /** 异常 -> 可读中文原因。 */
    fun from(t: Throwable): Failure = when (t) {
        // 域名解析失败。
        is UnknownHostException ->
            Failure(FailureKind.NO_NETWORK, "无网络：无法解析更新服务器域名，请检查网线或 Wi-Fi 后重试")
        // 网络不可达。
        is NoRouteToHostException ->
            Failure(FailureKind.NO_NETWORK, "无网络：网络不可达，请检查网线或 Wi-Fi 后重试")
        // 连接失败。
        is ConnectException ->
            Failure(FailureKind.NO_NETWORK, "无网络：无法连接更新服务器，请检查网线或 Wi-Fi 后重试")
        // 读写超时。
        is SocketTimeoutException ->
            Failure(FailureKind.TIMEOUT, "连接超时：网络较慢或服务器无响应，请稍后重试")
        // TLS 握手失败。
        is SSLException ->
            Failure(FailureKind.TLS, "HTTPS 证书校验失败：请确认设备时间正确，仍失败请联系维护")
        // 其余套接字错误，归入"无网络"大类。
        is SocketException ->
            Failure(FailureKind.NO_NETWORK, "无网络：网络连接已断开，请检查网线或 Wi-Fi 后重试")
        is IOException ->
            Failure(FailureKind.OTHER, "网络中断：与更新服务器的连接已断开，请稍后重试")
        else ->
            Failure(FailureKind.OTHER, "更新失败：无法完成请求，请稍后重试")
    }

    /**
     * HTTP 状态码 -> 可读中文原因。
     */
    fun http(code: Int, what: String): Failure = when (code) {
        // The 403 text ignores what, so it reads the same whatever was requested.
        403 -> Failure(FailureKind.HTTP, "服务器返回 HTTP 403（没有访问权限），请联系维护")
        // what is spliced in before the Chinese word for "does not exist", naming the missing
        // resource.
        404 -> Failure(FailureKind.HTTP, "服务器返回 HTTP 404（${what}不存在），请联系维护")
        // These three codes share one message that still shows the actual code. Any unlisted code
        // falls to else, which is also tagged HTTP.
        502, 503, 504 ->
            Failure(FailureKind.HTTP, "服务器返回 HTTP $code（分发站暂时不可用），请稍后重试")
        else ->
            Failure(FailureKind.HTTP, "服务器返回 HTTP $code（${what}拉取失败）")
    }
}
