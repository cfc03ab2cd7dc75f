/*
 * Builds a sample receipt with Printer and prints its Base64 form: a double-size centred title, a
 * timestamp, a header row, item and total rows as three-column tables between dashed rules, and a
 * QR code.
 */
package cn.zenvavan.wanglifang.sdk.printer;

public class TestPrinter {
	
	/**
	 * 形成订单（订单详情）
	 */
	private static String makeOrderBase64(){
		//新建一个打印字节流
		Printer p = new Printer();
		
		//第一：标题字体。2倍高2倍宽
		p.setFont(2, 2);
		//标题居中
		p.setAlign(Printer.ALIGN_CENTER);
		p.println("示例便利店");	//打印标题：便利店名称
		//标题输出完毕，还原缺省字体1x1
		p.setAlign(Printer.ALIGN_LEFT);
		p.setFont(1, 1);
		p.print("消费时间：2015-09-16 12:23:02\n \n");
		
		//3列，格式：项目名称，数量，单价
		int[] width = new int[]{20,5,7};
		// The widths 20, 5 and 7 add up to 32, the full line, so each row fills one printed line.
		int[] align = new int[]{Printer.ALIGN_LEFT,Printer.ALIGN_RIGHT,Printer.ALIGN_RIGHT};
		//设置表格标题字体
		p.setFont(1, 2);
		p.printTable("项目名称;数量;单价", width, align);
		p.setFont(1, 1);
		
		//设置结束
		//画菜单
		p.printLine('-');
		//逐行打印商品(商品名称，数量，金额)，用;隔开。\n换行
		p.printTable("阿萨姆奶茶;1;10.00\n绿箭口香糖;2;3.50\n", width, align);
		
		//菜单画线
		p.printLine('-');
		String[][] content = new String[][]{
				{"消费合计", "", "17.00"},
				{"折扣金额", "", "0.00"},
				{"应收金额", "", "17.00"}
		};
		p.printTable(content, width, align);
		
		//打印二维码
		p.printQR("http://www.demo-shop.example/");
		
		//换行
		p.print("\n\n\n");
		
		//转为base64编码的字符串
		return p.toBase64();
	}

	public static void main(String[] args) {
		System.out.println(makeOrderBase64());
	}

}
