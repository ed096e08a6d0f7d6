// 平台替身：SDK内部接口标注
package kd.sdk.annotation;

public @interface SdkInternal {
}
