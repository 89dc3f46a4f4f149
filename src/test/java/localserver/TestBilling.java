// Tests only: the billing stand-in (the cashier pages, the UnionPay plugin) never pays, so a test marks an order paid here.
package localserver;

import static localserver.Store.addVip;
import static localserver.Store.db;
import static localserver.Store.find;
import static localserver.Store.grant;
import static localserver.Store.n;
import static localserver.Store.s;

import java.util.List;
import java.util.Map;

public final class TestBilling {

	/** Marks the order paid, as the payment would: its user gets the courses, packages and sales, or the VIP days. */
	@SuppressWarnings("unchecked")
	public static void payOrder(String orderId) {
		synchronized (db()) {
			Map<String, Object> o = find("orders", "order_id", orderId);
			o.put("Order_zt", 2L);
			Map<String, Object> u = find("users", "userId", o.get("userId"));
			for (Map<String, Object> i : (List<Map<String, Object>>) o.get("items"))
				if (s(i.get("Obj_type")).equals("d"))
					addVip(u, n(find("vipCards", "id", i.get("Obj_id")).get("days")) * n(i.get("Count")));
				else
					grant(u, i.get("Obj_type"), i.get("Obj_id"), i.get("Obj_title"), orderId);
		}
	}
}
