package cn.com.galvevio.mv.net;

/**
 * HTTP地址配置
 */
public class HttpURLConfiguration {
	/**
	 * 频道顺序获取接口
	 */
	final public static String CHANNEL_URL = "http://mv.video.example/api/music";

	/**
	 * 推荐mv列表 
	 * 格式：JSON
	 */
	final public static String RECOMMEND_MV_LIST_URL = "http://video.example/533/2012/0301/3.json";
	
	/**
	 * 推荐MV列表_焦点图
	 */
	final public static String RECOMMEND_FOCUS_URL = "http://video.example/533/2012/0301/2.json";

	/**
	 * 频道列表
	 * 格式：JSON
	 */
	final public static String CHANNEL_LIST_URL = "http://video.example/533/2012/0302/4.json";

	/**
	 * 歌手信息接口
	 */
	final public static String SINGER_INFO_URL = "http://mv.video.example/api/singer/sid_";

	/**
	 * 获取视频信息
	 * 参数：url
	 */
	final public static String VIDEO_INFO_GET_URL = "http://video.example/api/getVideoInfo.php?url=";
	
	/**
	 * MV排行
	 * 用途：获取排行
	 */
	final public static String MV_HOT_GET_URL = "http://mv.video.example/api/music/get_rank?type=area&title=";

	/**
	 * 更新地址
	 * 用途：版本更新
	 */
	final public static String UPDATE_URL = "http://m.example/js/5/20120406/24.json?";

	/**
	 * 微博注册地址
	 */
	final public static String WEIBO_SIGN_UP = "http://weibo.com/signup/signup.php?";

	/**
	 * 获取access token
	 * 用途：获取提交微博的access_token
	 */
	final public static String WEIBO_ACCESS_TOKEN = "https://api.weibo.com/oauth2/access_token?";
	
	/**
	 * 发送微博/图片地址
	 * 用途：发送微博/图片
	 * 格式：JSON
	 */
	final public static String WEIBO_POST_URL = "https://api.weibo.com/2/statuses/upload_url_text.json";
	
	/**
	 * 获取账户信息
	 * 格式：JSON
	 */
	final public static String WEIBO_ACCOUNT_INFO_GET = "https://api.weibo.com/2/users/show.json?app=YOUR_APP_ID";
	
	/**
	 * 创建好友关系
	 * 格式：JSON
	 */
	final public static String WEIBO_CREATE_FRIENDSHIP = "https://api.weibo.com/2/friendships/create.json";
	
	
	/**
	 * 搜索歌名
	 * 参数：关键字
	 */
	final public static String SEARCH_MUSIC_URL = "http://mv.video.example/api/music/?quick_s=";

	/**
	 * 搜索歌手
	 * 参数：关键字
	 */
	final public static String SEARCH_SINGER_URL = "http://mv.video.example/api/star/?quick_s=";
	
	/**
	 * 反馈信息
	 */
	final public static String FEEDBACK_URL = "http://3g.example/prog/wapsite/message/prog/userMesgList.php?titleId=19&pos=3&vt=4";
	
	/**
	 * 收藏添加
	 * 格式：JSON
	 */
	final public static String FAVORITE_ADD_URL = "http://data.mix.example/load/subscribe.php?s=subscribe&a=add&format=json";


	/**
	 * 收藏列表
	 * 格式：JSON
	 */
	final public static String FAVORITE_LIST_URL = "http://data.mix.example/load/subscribe.php?s=subscribe&a=show&format=json";

	/**
	 * 取消收藏
	 * 格式：JSON
	 */
	final public static String FAVORITE_DEL_URL = "http://data.mix.example/load/subscribe.php?s=subscribe&a=cancel&format=json";

	/**
	 * 软件介绍
	 */
	final public static String SOFT_URL = "http://3g.example/3g/pro/index.php?sa=t254d1919v150";
	
	/**
	 * 隐私保护地址
	 */
	final public static String PRIVATE_URL = "http://pro.example/?sa=t254d1921v150";
}
