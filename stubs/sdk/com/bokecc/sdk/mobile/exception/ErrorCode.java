// Stand-in for the CC video SDK's error codes, as the download callbacks report them.
package com.bokecc.sdk.mobile.exception;

public enum ErrorCode {
	/** 连不上服务器或读数据失败 */
	NETWORK_ERROR(1),
	/** 写文件失败 */
	PROCESS_FAIL(2),
	/** 服务器拒绝请求（HTTP 错误状态，如视频不存在） */
	INVALID_REQUEST(3);

	private final int value;

	ErrorCode(int value) {
		this.value = value;
	}

	public int Value() {
		return value;
	}
}
