// Stand-in for the WeChat SDK (this package is not served by any registry): a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
