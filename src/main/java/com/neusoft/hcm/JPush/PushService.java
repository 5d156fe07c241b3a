package com.neusoft.hcm.JPush;

import cn.jpush.android.service.JCommonService;

/**
 * @ClassName: PushService
 * @Description: 极光推送服务类
 */
public class PushService extends JCommonService {

}
