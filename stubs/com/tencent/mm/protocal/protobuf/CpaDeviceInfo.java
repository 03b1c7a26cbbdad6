// Stand-in for the platform's protobuf device info of the SDK's CGIs (the fields the SDK sets).
package com.tencent.mm.protocal.protobuf;

public class CpaDeviceInfo {
    public String device_id;
    public String device_model;
    public String device_release;
    public String device_type;
}
