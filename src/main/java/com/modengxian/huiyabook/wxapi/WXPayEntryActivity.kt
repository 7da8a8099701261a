package com.modengxian.huiyabook.wxapi

/** WeChat starts this with the answer to a payment. */
class WXPayEntryActivity : WXEntryActivity()
