/*
 * Builds printer commands and GBK text in an in-memory buffer, returned raw or as Base64.
 * Alongside the bytes it tracks the current column curX in half-width units on a 32-unit line,
 * together with the scale and alignment last sent. setX, printTable and printLine use these to pad
 * with spaces and break lines themselves. Every write updates curX through flushX, and setFont and
 * setAlign emit a command only when the value changes.
 */
package cn.zenvavan.wanglifang.sdk.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * 生成打印机指令字节流（文本按GBK编码，每行32个半角字符宽度）<br/>
 * 结果可通过toByteArray()或toBase64()取出
 */
public class Printer {
	
	/**
	 * Holds every command and text byte in write order; toByteArray and toBase64 read it and reset
	 * empties it.
	 */
	private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private final Charset gbk = Charset.forName("GBK");
	
	public Printer(){
		// Starts from scale 1x1, left alignment and column 0, the values setFont and setAlign
		// compare against before emitting commands.
		reset();
	}
	
	private int scaleW;
	private int scaleH;
	
	public void print(String s){
		byte[] bs = s.getBytes(gbk);
		try {
			baos.write(bs);
			// curX is advanced from the encoded bytes, so a double-byte character counts as two
			// half-width units.
			flushX(bs);
		} catch (IOException e) {
		}
	}
	
	public void println(String s){
		print(s);
		baos.write(0xa);
		// The line feed also goes through flushX so curX returns to 0.
		flushX(0xa);
	}
	
	/**
	 * 水平对齐方式,默认居左
	 */
	public static final int ALIGN_LEFT = 0;
	/**
	 * 水平对齐方式,居中
	 */
	public static final int ALIGN_CENTER = 1;
	/**
	 * 水平对齐方式,居右
	 */
	public static final int ALIGN_RIGHT = 2;
	
	private int align;
	
	/**
	 * 打印表格
	 * @param src 格式：[[a,b],[c,d]]<br/>
	 * @param hori 每列占的字符数(一行最多32), 如[5,5]，表示每列占5个字节的宽度。
	 * 内容超过列宽时按原样输出。
	 * @param alignHori 每列的对齐方式
	 */
	public void printTable(String[][] src,int[] hori,int[] alignHori){
		
		//记录当前字体
		int preScaleW = scaleW;
		int preScaleH = scaleH;
		//表格按单倍宽输出
		setFont(1, preScaleH);
		
		// The table is laid out at single width so column widths equal half-width units, and a
		// partly filled line is ended so the first column starts at 0.
		if(curX !=0 ){
			//文字没有输出完，需要换行， 位置curX重置为0
			baos.write(0xa);
			flushX(0xa);
		}
		
		//逐行输出
		int w;
		int x;
		for(String[] buf:src){
			w = hori.length;
			//合计已经输出的字符数
			x = 0;
			for(int i=0;i<w;i++){
				String s = buf[i];
				int cw = hori[i];
				int al = alignHori[i];
				//计算要输出的字符串的长度（如果有中文，则长度按比例加1）
				int tw = getWidth(s);
				//先置位X
				setX(x);
				// Example: width 7, text "17.00" of width 5: right alignment pads 2 spaces, centre
				// pads 1. Text wider than its column is printed unpadded and may push later
				// columns.
				if(tw <= cw){	//当前长度单元能输出
					if(al == Printer.ALIGN_CENTER){	//居中
						//前面补偿空格
						int left = (cw - tw)/2;
						setX(x+left);
					}
					else if(al == Printer.ALIGN_RIGHT){	//居右
						//前面补偿空格
						int left = (cw - tw);
						setX(x+left);
					}
					print(s);
				}
				else{	//当前长度单元不能输出
					//输出s
					print(s);
				}
				
				//合计已经输出的字符数,跳向下一列
				x += cw;
				//(同时处理单元超出一行32个字节的情形)
				x %= LW;
			}
			
			// Any partly filled line is ended so the next row starts at column 0.
			if(curX !=0 ){
				//文字没有输出完，换行， 位置curX重置为0
				baos.write(0xa);
				flushX(0xa);
			}
		}
		
		//恢复字体
		setFont(preScaleW, preScaleH);
	}
	
	/**
	 * 打印表格
	 * @param src 每行用\n隔开，每列用;隔开，空行忽略<br/>
	 * @param hori 每列占的字符数(一行最多32), 如[5,5]，表示每列占5个字节的宽度。
	 * 内容超过列宽时按原样输出。
	 * @param alignHori 每列的对齐方式
	 */
	public void printTable(String src,int[] hori,int[] alignHori){
		// Windows line ends are normalised and empty lines skipped; the -1 limit keeps trailing
		// empty cells, so "a;;" gives three columns.
		src = src.replace("\r\n", "\n");
		String[] ss = src.split("\n");
		ArrayList<String[]> list = new ArrayList<String[]>();
		for(String s:ss){
			if(s.length()>0){
				list.add(s.split(";", -1));
			}
		}
		
		printTable(list.toArray(new String[list.size()][]), hori, alignHori);
	}
	
	/**
	 * 输出空格直到X起始位置
	 * @param x 起始位置
	 */
	public void setX(int x){
		// Targets outside 0..32 are ignored; a target left of curX starts a new line, and padding
		// is single-width spaces before the previous font is restored.
		if(x < 0 || x > LW) return;
		
		if(curX >= LW){
			curX = 0;
		}
		
		if(x < curX){
			baos.write(0xa);	//换行
			flushX(0xa);
		}
		
		int preScaleW = scaleW;
		int preScaleH = scaleH;
		if(curX < x){
			setFont(1, preScaleH);
			while(curX < x){
				baos.write(0x20);	//空格
				flushX(0x20);
			}
			
			//空格输出完毕，恢复字体
			setFont(preScaleW, preScaleH);
		}
	}
	
	/**
	 * Out-of-range scales fall back to 1; the command byte packs width-1 in the high nibble and
	 * height-1 in the low one, so 2x2 gives 0x11.
	 */
	public void setFont(int scaleW,int scaleH){
		//参数调整到有效范围
		if(scaleW < 1 || scaleW > 8){
			scaleW = 1;
		}
		if(scaleH < 1 || scaleH > 8){
			scaleH = 1;
		}
		
		if(this.scaleW == scaleW && this.scaleH == scaleH){
			//和原来的参数无变化，无需输出命令。
			return;
		}
		
		//记录新的参数
		this.scaleW = scaleW;
		this.scaleH = scaleH;
		
		//1D 21 00
		//高四位表示宽
		//低四位表示高
		//参数0-7，表示1-8倍
		baos.write(0x1d);
		baos.write(0x21);
		baos.write(((scaleW - 1)<<4) | (scaleH - 1));
	}
	
	public byte[] toByteArray(){
		return baos.toByteArray();
	}
	
	public String toBase64(){
		return new String(encode(toByteArray()));
	}
	
	/**
	 * Fills one fresh line with c and ends any partial line afterwards; at width 1, '-' is written
	 * 32 times and a two-byte GBK character 16 times.
	 */
	public void printLine(char c){
		//小于空格的直接忽略
		if(c < 0x20) return;
		
		//每行最多32个数字或者16个汉字（取决当前字体宽度）
		// > 0x80的按汉字处理
		if(curX != 0){
			baos.write(0xa);	//换行
			flushX(0xa);
		}
		
		//字符的GBK编码（1字节按半角计算，2字节按汉字计算）
		byte[] bs = (""+c).getBytes(gbk);
		
		if(bs.length == 2){
			while(curX + 2 * scaleW <= LW){
				baos.write(bs[0]);
				baos.write(bs[1]);
				flushX(bs[0] & 0xff);
			}
		}
		else if(bs.length == 1){
			while(curX + 1 * scaleW <= LW){
				baos.write(bs[0]);
				flushX(bs[0]);
			}
		}
		
		if(curX !=LW && curX !=0 ){
			baos.write(0xa);	//换行
			flushX(0xa);
		}
	}
	
	/**
	 * Writes the QR command, the UTF-8 bytes of sQR and a closing zero byte, then treats the
	 * position as a line start.
	 */
	public void printQR(String sQR){
		byte[] ds = null;
		try {
			ds = sQR.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		
		//二维码指令 1D 6B 20 20 20，数据以00结尾
		baos.write(0x1d);
		baos.write(0x6b);
		baos.write(0x20);
		baos.write(0x20);
		baos.write(0x20);
		try {
			baos.write(ds);
		} catch (IOException e) {
		}
		
		baos.write(0x00);
		
		//清零
		curX = 0;
	}
	
	/**
	 * Only the three ALIGN constants are accepted, and a command is written only on change.
	 */
	public void setAlign(int align){
		if(align == this.align){
			return;
		}
		
		if(align != ALIGN_LEFT && align != ALIGN_CENTER && align != ALIGN_RIGHT){
			return;
		}
		
		this.align = align;
		
		// 1B 61 00
		baos.write(0x1b);
		baos.write(0x61);
		baos.write(align);
	}
	
	public void reset(){
		baos.reset();
		scaleW = 1;
		scaleH = 1;
		curX = 0;
		align = ALIGN_LEFT;
	}
	
	private static final int LW = 32;
	private int curX;
	
	/**
	 * Adds a character's width times scaleW, moving to column 0 first if it would overrun: scaleW
	 * 2, curX 30 and a byte of 0x80 or more give 30+4>32, so curX becomes 0, then 4.
	 */
	private void flushX(int c){
		//如果字符>0x80,则看作2个字节
		//0xa换行符，直接把curX置0
		if(c == 0xa){
			curX = 0;
		}
		else if(c == 0xd){
			//忽略
		}
		else if(c >= 0x80){
			//超出一行则换行
			if(curX + 2 * scaleW > LW){
				curX = 0;
			}
			curX += 2 * scaleW;
		}
		else{
			//超出一行则换行
			if(curX + 1 * scaleW > LW){
				curX = 0;
			}
			curX += 1 * scaleW;
		}
	}
	
	/**
	 * The second byte of each double-byte character is skipped so it is counted once.
	 */
	private void flushX(byte[] bs){
		for(int i=0;i<bs.length;i++){
			int c = bs[i]&0xff;
			flushX(c);
			if(c >= 0x80){
				i++;
			}
			if(curX>=LW){
				curX = 0;
			}
		}
	}
	
	/**
	 * Adds one for each char at or above 0x80, so "奶茶" has width 4.
	 */
	private static int getWidth(String s){
		int w = s.length();
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if(c >= 0x80){
				w++;
			}
		}
		return w;
	}
	
    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
            .toCharArray();
    
    /**
     * 标准Base64编码
     */
    private static char[] encode(byte[] arr) {
        // Whole 3-byte groups become 4 characters, and a 1- or 2-byte tail is padded with '='; 5
        // bytes give evenlen 3, destlen 8 and one trailing '='.
        int len = (arr != null) ? arr.length : 0;
        if (len == 0) {
            return new char[0];
        }
        final char[] CHARS = alphabet;

        int evenlen = (len / 3) * 3;
        int destlen = ((len - 1) / 3 + 1) << 2;
        char[] dest = new char[destlen];

        for (int s = 0, d = 0; s < evenlen;) {
            int i = (arr[s++] & 0xff) << 16 | (arr[s++] & 0xff) << 8 | (arr[s++] & 0xff);
            dest[d++] = CHARS[(i >>> 18) & 0x3f];
            dest[d++] = CHARS[(i >>> 12) & 0x3f];
            dest[d++] = CHARS[(i >>> 6) & 0x3f];
            dest[d++] = CHARS[i & 0x3f];
        }

        int left = len - evenlen;
        if (left > 0) {
            // The tail bytes are shifted so i>>12, (i>>>6)&0x3f and i&0x3f are the 6-bit indexes.
            int i = ((arr[evenlen] & 0xff) << 10) | (left == 2 ? ((arr[len - 1] & 0xff) << 2) : 0);
            dest[destlen - 4] = CHARS[i >> 12];
            dest[destlen - 3] = CHARS[(i >>> 6) & 0x3f];
            dest[destlen - 2] = left == 2 ? CHARS[i & 0x3f] : '=';
            dest[destlen - 1] = '=';
        }
        return dest;
    }
}
