/*
 * Turns forum data into HTML fragments for display: a page head with an inline stylesheet, the
 * closing tags, a thread banner, a list of posts, a list of private messages and one system
 * message. Each method fills a string template by replacing its {$...} placeholders with
 * String.replace, so every occurrence of a key is filled. getHeader opens html and body and
 * getFooter closes them, so the other fragments belong between the two. Names and titles pass
 * through escapeHtml, and links call methods on a page-side window.jsClick object. myApp is read
 * only in getPosts, to compare the current user's uid with the seller's.
 */
package com.fentanix.app.common;

import com.fentanix.app.MyApp;
import com.fentanix.app.Util;
import com.fentanix.app.bean.BaseForum;
import com.fentanix.app.bean.BaseMsg;
import com.fentanix.app.bean.BaseMsgSys;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.bean.BasePost;
import com.fentanix.app.bean.BaseThread;
import com.fentanix.app.bean.BaseThreadAuction;
import com.fentanix.app.bean.BaseThreadInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HtmlTpl {
	/**
	 * Read only in getPosts, to decide whether the current user may accept an offer.
	 */
	private MyApp myApp;
	
	public HtmlTpl(MyApp app){
		this.myApp=app;
	}

	/**
	 * The class names in this stylesheet (threadbox, postbox, msgbox, msgsysbox, orderbox, rowbox,
	 * barbox, rmb) are the ones the templates below use, so renaming one side means renaming the
	 * other.
	 */
	public String getHeader(){
		return "<!doctype html>\n" +
		"<html>\n" +
		"<head>\n" +
		"<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">\n" +
		"<style type=\"text/css\">\n" +
		"*{box-sizing: border-box;}\n"+
		"*{padding:0; margin: 0;}\n"+
		"body{margin: 0; padding: 0; background: #ffffff; font-size: 12px; color:#000000;}\n"+
		"ul li{list-style:none outside none;}\n"+
		"a{color:blue;}\n"+
		".rmb{color:#c00;}\n"+

		".threadbox{margin:0; padding:10px 10px;}\n"+
		".threadbox dt{font-size:18px;}\n"+
		".threadbox dd{margin:0; padding-top:5px; overflow:hidden;}\n"+
		".threadbox dd .forumname{float: left; color: #999999;}\n"+
		".threadbox dd .forumstats{float: right; color: #999999;}\n"+
		".threadbox dd .forumstats em{font-style:normal;}\n"+
		".threadbox dd .forumstats span{margin-left:5px;}\n"+

		".postbox{margin: 0; padding: 0 10px;}\n"+
		".postbox li{border-top: 1px solid #cccccc;}\n"+
		".postbox .summary{overflow: hidden; padding-top: 5px;}\n"+
		".postbox .summary p{line-height: 1.5;}\n"+
		".postbox .summary .ltbox{float: left; color: #999999;}\n"+
		".postbox .summary .rtbox{float: right; color: #999999; text-align: right;}\n"+
		".postbox .contentbox{padding:5px 0; font-size: 16px;}\n"+
		".postbox .signature{border-top: 1px dashed #ddd; padding:5px 0; overflow: hidden; color: #999999;}\n"+

		".msgbox{margin: 0; padding: 0 10px;}\n"+
		".msgbox li{border-top: 1px solid #cccccc;}\n"+
		".msgbox li:first-child{border-top: 0px solid #cccccc;}\n"+
		".msgbox .summary{overflow: hidden; padding-top: 5px;}\n"+
		".msgbox .summary .ltbox{float: left; color: #0c6ad7; font-size:12px; font-weight:normal;}\n"+
		".msgbox .summary .rtbox{float: right; color: #999999;}\n"+
		".msgbox .contentbox{padding:5px 0; font-size: 16px;}\n"+

		".msgsysbox{margin:0; padding:10px 10px;}\n"+
		".msgsysbox dt{font-size:12px; color: #999999; text-align: right;}\n"+
		".msgsysbox dt h4{font-size:18px; font-weight: normal; color: #000000; text-align: left;}\n"+
		".msgsysbox dd{margin:0; padding-top:5px; overflow:hidden; font-size: 16px;}\n"+

		".orderbox{margin-bottom: 10px;}\n"+
		".rowbox{overflow: hidden; background: #f3f9fb; border: 1px dashed #ddd; padding: 10px;}\n"+
		".rowbox li{border-top: 0px solid #cccccc; margin-top: 5px;}\n"+
		".rowbox li label{display: inline-block; width:80px;}\n"+
		".barbox{background: #fff6e4; padding: 5px;}\n"+

		"</style>\n" +
		"</head>\n" +
		"<body>";
	}
	
	public String getFooter(){
		return "</body>\n" +
		"</html>";
	}
	
	/**
	 * Forum name and title are HTML-escaped. Replies, views and tid are numbers turned into text
	 * by String.valueOf, so they need no escaping, and tid lands in the addFav call as a bare
	 * numeric literal.
	 */
	public String getThread(BaseForum forum, BaseThread thread, BasePageinfo pageinfo){
		String tpl = "<dl class=\"threadbox\">\n" +
 		 "    <dt>{$thread.title}</dt>\n" +
 		 "    <dd>\n" +
 		 "        <div class=\"forumname\">{$forum.name}</div>\n" +
 		 "        <div class=\"forumstats\">\n" +
 		 "            <em>热度：{$thread.replies}/{$thread.views}</em>\n" +
 		 "            <span><a href=\"###\" onclick=\"window.jsClick.addFav({$thread.tid})\">收藏本帖</a></span>\n" +
 		 "        </div>\n" +
 		 "    </dd>\n" +
		 "</dl>";
		String html = tpl;
		html = html.replace("{$forum.name}", escapeHtml(forum.getName()));
		html = html.replace("{$thread.title}", escapeHtml(thread.getTitle()));
		html = html.replace("{$thread.replies}", String.valueOf(thread.getReplies()));
		html = html.replace("{$thread.views}", String.valueOf(thread.getViews()));
		html = html.replace("{$thread.tid}", String.valueOf(thread.getTid()));	
		return html;
	}
	
	/**
	 * For each post, fills the item template, picks a signature block and picks the {__ext__}
	 * block from two things: whether the post is the opening one (isfirst == 1) and
	 * thread.getSpecial() (1, 2, 4, 8 or any other value). threadAuction is read only for an
	 * opening post when special is 4. threadInfo is read when special is 8. The items are joined
	 * and wrapped in ul.postbox, so an empty list yields an empty ul.
	 */
	public String getPosts(BaseThread thread, List<BasePost> posts, BaseThreadAuction threadAuction, BaseThreadInfo threadInfo){
		String html = "";
		// Every branch below replaces {__signature__} and {__ext__}, so no raw placeholder reaches
		// the output.
		String tpl = "<li>\n" +
		"    <div class=\"summary\">\n" +
		"        <div class=\"ltbox\">\n" +
		"            <p><a href=\"###\" onclick=\"window.jsClick.userHome({$post.authorid})\">{$post.author}</a></p>\n" +
		"            <p>{$post.post_time}</p>\n" +
		"        </div>\n" +
		"        <div class=\"rtbox\"><p>{$post.__floor__}</p><p><a href=\"###\" onclick=\"window.jsClick.sendMsg('{$post.author.js}')\">发消息</a></p></div>\n" +
		"    </div>\n" +
		"    <div class=\"contentbox\">{__ext__}{$post.content}</div>\n" +
		"{__signature__}" +
		"</li>";
		
		String signatureTpl = "<div class=\"signature\">{$post.signature}</div>";
		
		// Fills the {__ext__} slot of the opening post when special is 4.
		String auctionTpl = "<div class=\"orderbox\">\n" +
        "    <ul class=\"rowbox\">\n" +
        "        <li><label>时限：</label> {$auction.timeLimited}</li>\n" +
        "        <li><label>起拍底价：</label> ￥{$auction.priceStart}</li>\n" +
        "        <li><label>加价幅度：</label> ￥{$auction.priceStep}</li>\n" +
        "        <li><label>邮费：</label> ￥{$auction.postFee}</li>\n" +
        "        <li><label>开始时间：</label> {$auction.startTime}</li>\n" +
        "        <li><label>结束时间：</label> {$auction.endTime}</li>\n" +
        "        <li><label>剩余时间：</label> {$auction.countdown}</li>\n" +
        "        <li><label>当前价：</label> <span class=\"rmb\">￥{$auction.auctionPrice}</span></li>\n" +
        "        <li><label>一口价：</label> {$auction.priceBuyout}</li>\n" +
        "    </ul>\n" +
	    "</div>";
	
		
		// Fills the {__ext__} slot of the opening post when special is 8.
		String infoTpl = "<div class=\"orderbox\">\n" +
						"    <ul class=\"rowbox\">\n" +
						"        <li><label>价格：</label> <span class=\"rmb\">￥{$info.price}</span></li>\n" +
						"        <li><label>邮费：</label> ￥{$info.postFee}</li>\n" +
						"        <li><label>状态：</label> {$info.showStatus}</li>\n" +
						"    </ul>\n" +
						"</div>";
		
		
		for(int i=0; i<posts.size(); i++){
			BasePost post = posts.get(i);
			// Stored timestamps are in seconds and Date wants milliseconds, e.g. 1500000000
			// becomes 1500000000000. SimpleDateFormat uses the device's default time zone.
			Long createTimestamp = new Long(post.getCreateTimestamp()) * 1000;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
			String time = sdf.format(new Date(createTimestamp));
			
			String newHtml = tpl;
            newHtml = newHtml.replace("{$post.authorid}", String.valueOf(post.getAuthorid()));
            // The name sits inside a single-quoted JS string that is itself inside an onclick
            // attribute, so it is JS-escaped first and HTML-escaped second. For O'Neil this gives
            // O\'Neil, then O\&#39;Neil, which the attribute decodes back to O\'Neil before the
            // script runs.
            newHtml = newHtml.replace("{$post.author.js}", escapeHtml(escapeJsString(post.getAuthor())));
            newHtml = newHtml.replace("{$post.author}", escapeHtml(post.getAuthor()));
            // Floor 0 gets its own label. Any other floor n is shown as n followed by the floor
            // suffix, e.g. 3 becomes "3楼".
            newHtml = newHtml.replace("{$post.__floor__}", post.get__floor__() == 0? "楼主" : post.get__floor__()+"楼");
            newHtml = newHtml.replace("{$post.content}", post.getContent());
            newHtml = newHtml.replace("{$post.post_time}", time);  
            
            // An empty signature leaves out the whole block, dashed top border included.
            // getSignature must not return null, because isEmpty would throw.
            if(post.getSignature().isEmpty()){
            	newHtml = newHtml.replace("{__signature__}", "");
            }else{
            	String signature = signatureTpl;
            	signature = signature.replace("{$post.signature}", post.getSignature());
            	newHtml = newHtml.replace("{__signature__}", signature);
            }
            
            // For the opening post, special 1 and 2 add nothing. Only 4 (auction table) and 8
            // (price table) add a block.
            if(post.getIsfirst()==1){
            	if(thread.getSpecial()==1){
                	newHtml = newHtml.replace("{__ext__}", "");
                }else if(thread.getSpecial()==2){
                	newHtml = newHtml.replace("{__ext__}", "");
                }else if(thread.getSpecial()==4){
                	String auctionHtml = auctionTpl;
                	// The default label equals the 0H label, so any unrecognised code also shows
                	// it.
                	String timeLimited = "自定义时间";
                	if(threadAuction.getTimeLimited().equals("0H")) timeLimited = "自定义时间";
                	else if(threadAuction.getTimeLimited().equals("12H")) timeLimited = "12小时制";
                	else if(threadAuction.getTimeLimited().equals("24H")) timeLimited = "24小时制";
                	else if(threadAuction.getTimeLimited().equals("48H")) timeLimited = "48小时制";
                 	auctionHtml = auctionHtml.replace("{$auction.timeLimited}", timeLimited);
                 	auctionHtml = auctionHtml.replace("{$auction.priceStart}", Util.getRMB(threadAuction.getPriceStart()));
                 	auctionHtml = auctionHtml.replace("{$auction.priceStep}", Util.getRMB(threadAuction.getPriceStep()));
                 	auctionHtml = auctionHtml.replace("{$auction.postFee}", Util.getRMB(threadAuction.getPostFee()));
                 	auctionHtml = auctionHtml.replace("{$auction.auctionPrice}", Util.getRMB(threadAuction.getAuctionPrice()));
                 	// A buyout price of 0 or less shows the fixed alternative text instead of an
                 	// amount. The ￥ sign is added here because this template slot, unlike the
                 	// others, has none.
                 	auctionHtml = auctionHtml.replace("{$auction.priceBuyout}", threadAuction.getPriceBuyout()>0 ? "￥"+Util.getRMB(threadAuction.getPriceBuyout()) : "否");
                 	auctionHtml = auctionHtml.replace("{$auction.countdown}", threadAuction.getCountdown());
                 	
                 	// Auction start and end times are formatted with seconds, unlike post times.
                 	Long startTimestamp = new Long(threadAuction.getStartTimestamp()) * 1000;
        			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        			String startTime = sdf.format(new Date(startTimestamp));
        			
                 	Long endTimestamp = new Long(threadAuction.getEndTimestamp()) * 1000;
        			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        			String endTime = sdf.format(new Date(endTimestamp));
        			
                 	auctionHtml = auctionHtml.replace("{$auction.startTime}", startTime);
                 	auctionHtml = auctionHtml.replace("{$auction.endTime}", endTime);
                    newHtml = newHtml.replace("{__ext__}", auctionHtml);
                    
                }else if(thread.getSpecial() ==8){
                	String infoHtml = infoTpl;
                	infoHtml = infoHtml.replace("{$info.price}", Util.getRMB(threadInfo.getPrice()));
                	infoHtml = infoHtml.replace("{$info.postFee}", Util.getRMB(threadInfo.getPostFee()));
                	String showStatus = "";
                	// A transaction price above 0 means a deal was made, and the status names the
                	// escaped buyer and the price. Otherwise bit 4 of mtype marks the thread as
                	// sold by hand, e.g. mtype 5 gives 5 & 4 = 4. Any other value means the sale
                	// is still open.
                	if(threadInfo.getTrxPrice()>0){
                		showStatus = "与 "+ escapeHtml(threadInfo.getTrxUsername()) +" 以 ￥"+Util.getRMB(threadInfo.getTrxPrice())+"成交";
                	}else{
                		if((thread.getMtype()&4)==4) showStatus = "已被楼主人工标记为售出";
                		else showStatus = "进行中";
                	}
                	infoHtml = infoHtml.replace("{$info.showStatus}", showStatus);
                	newHtml = newHtml.replace("{__ext__}", infoHtml);
                }else{
                	newHtml = newHtml.replace("{__ext__}", "");
                }
                
        	}else{
        		
        		// For a reply, special 4 shows a bid bar only when the reply carries a price above
        		// 0.
        		if(thread.getSpecial()==1){
        			newHtml = newHtml.replace("{__ext__}", "");
        		}else if(thread.getSpecial()==4){
        			if(post.getInfoPrice()>0){
        				newHtml = newHtml.replace("{__ext__}", "<div class=\"barbox\">出价："+ Util.getRMB(post.getInfoPrice())+"</div>");
        			}else{
        				newHtml = newHtml.replace("{__ext__}", "");
        			}
        		}else if(thread.getSpecial()==8){
        			String preString = "";
        			if(post.getInfoPrice()>0){
        				// In a special 8 thread, a priced reply from the thread's author is
        				// compared with getPriceStart. A reply from anyone else is compared with
        				// getPrice and prefixed with the author's escaped name. With price 100 and
        				// an offer of 80, the third, lower-price label is chosen.
        				if(thread.getAuthorid() == post.getAuthorid()){
        					
        					if(post.getInfoPrice() == threadInfo.getPriceStart()){
        						preString = "卖家不降价：";
        					}else if(post.getInfoPrice() > threadInfo.getPriceStart()){
        						preString = "卖家提高价：";
        					}else if(post.getInfoPrice() < threadInfo.getPriceStart()){
        						preString = "卖家优惠价：";
        					}
        					preString += Util.getRMB(post.getInfoPrice());
        				}else{
        					if(post.getInfoPrice() == threadInfo.getPrice()){
        						preString = "十分爽快出：";
        					}else if(post.getInfoPrice() > threadInfo.getPrice()){
        						preString = "财大气粗出：";
        					}else if(post.getInfoPrice() < threadInfo.getPrice()){
        						preString = "讨价还价出：";
        					}
        					preString = escapeHtml(post.getAuthor()) + preString + Util.getRMB(post.getInfoPrice());
        					
        					// The deal label is added only when both the amount and the replier's
        					// uid match the recorded transaction.
        					if(post.getInfoPrice() == threadInfo.getTrxPrice() && post.getAuthorid() == threadInfo.getTrxUid()){
        						preString+=" 成交";
        					}else{
        						// The accept link appears only while there is no transaction yet
        						// and the current user is the seller (threadInfo's uid). It passes
        						// this post's pid to sellerDeal.
        						if(threadInfo.getTrxPrice() == 0 && (threadInfo.getUid() == myApp.getUserInfo().getUid())){
        							preString+="<p>同意还价请点: <a href=\"###\" onclick=\"window.jsClick.sellerDeal("+post.getPid()+")\">成交</a></p>";
        						}
        					}
        				}
        				newHtml = newHtml.replace("{__ext__}", "<div class=\"barbox\">"+ preString +"</div>");
        			}else{
        				newHtml = newHtml.replace("{__ext__}", "");
        			}
        		}else{
        			newHtml = newHtml.replace("{__ext__}", "");
        		}
        	}
            html += newHtml;
		}
		html = "<ul class=\"postbox\">" + html + "</ul>";
		
        
		return html;
	}
	
	/**
	 * Each message's sender is escaped and its time formatted like a post time. The items are
	 * wrapped in ul.msgbox, and an empty list yields an empty ul.
	 */
	public String getMsgs(List<BaseMsg> msgs){
		String html = "";
		String tpl = "<li>\n" +
					"    <div class=\"summary\">\n" +
					"        <div class=\"ltbox\">{$msg.senderUsername}</div>\n" +
					"        <div class=\"rtbox\">{$msg.time}</div>\n" +
					"    </div>\n" +
					"    <div class=\"contentbox\">{$msg.content}</div>\n" +
					"</li>";
		
		for(int i=0; i<msgs.size(); i++){
			BaseMsg msg = msgs.get(i);
			String newTpl = tpl;
			newTpl = newTpl.replace("{$msg.senderUsername}", escapeHtml(msg.getSenderUsername()));
			newTpl = newTpl.replace("{$msg.content}", msg.getContent());
			Long createTimestamp = new Long(msg.getCreateTimestamp()) * 1000;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
			String time = sdf.format(new Date(createTimestamp));
			newTpl = newTpl.replace("{$msg.time}", time);
			html+=newTpl;
		}
		html = "<ul class=\"msgbox\">" + html + "</ul>";
		return html;
	}
	
	public String getMsgSys(BaseMsgSys msgSys){
		String tpl = "<dl class=\"msgsysbox\">\n" +
			"    <dt><h4>{$msgSys.title}</h4>{$msgSys.time}</dt>\n" +
			"    <dd>{$msgSys.content}</dd>\n" +
			"</dl>";
		
		// The timestamp is in seconds, converted to milliseconds as in getPosts.
		Long createTimestamp = new Long(msgSys.getCreateTimestamp()) * 1000;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
		String time = sdf.format(new Date(createTimestamp));
		
		
		String html = tpl;
		// String.valueOf turns a null title or content into the text "null" instead of throwing.
		html = html.replace("{$msgSys.title}", escapeHtml(String.valueOf(msgSys.getTitle())));
		html = html.replace("{$msgSys.time}", time);
		html = html.replace("{$msgSys.content}", String.valueOf(msgSys.getContent()));	
		return html;
	}
	
	/**
	 * Replaces the five characters that are special in HTML text and quoted attributes, e.g. a<b &
	 * "c" becomes a&lt;b &amp; &quot;c&quot;. A null argument throws at s.length().
	 */
	private static String escapeHtml(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++){
			char c = s.charAt(i);
			switch(c){
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Backslash-escapes what would end or break a quoted JS string literal: backslash, both quote
	 * marks, CR, LF and the U+2028/U+2029 separators, e.g. a\b'c becomes a\\b\'c. A null argument
	 * throws.
	 */
	private static String escapeJsString(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++){
			char c = s.charAt(i);
			switch(c){
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
