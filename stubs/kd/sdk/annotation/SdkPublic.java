// 平台替身：SDK公开接口标注
package kd.sdk.annotation;

public @interface SdkPublic {
}
