// Stand-in for the platform's protobuf base request of the SDK's CGIs (the fields the SDK sets).
package com.tencent.mm.protocal.protobuf;

public class CpaBaseRequest {
    public String sdk_version;
    public String package_name;
    public String app_version;
    public String user_id;
}
