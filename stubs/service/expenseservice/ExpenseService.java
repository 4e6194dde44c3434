/*
 * Stub of the expense web service that com.melriro.Client calls (the real one can't be had here):
 * a SOAP 1.1 server on this machine, JDK only, written from Client's requests and the casts on its
 * replies. It dispatches on the request's body element, checks each caller against the users in a
 * data file (users.txt beside this file) and keeps every user's expenses in memory under ids of
 * their own. Dates arrive as M/d/yyyy and are answered as yyyy-MM-dd HH:mm:ss; the payment type
 * arrives as its name and is answered as its position in PAYMENT_TYPES; month is 1-based. Wrong
 * credentials, or a request it can't read, get a SOAP Fault.
 *
 * Start it with: java stubs/service/expenseservice/ExpenseService.java [port] [users file]
 */
package expenseservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ExpenseService {

	/** The app's paymentTypes, in order: a position is the code the app keeps. */
	static final List<String> PAYMENT_TYPES = Arrays.asList("Cash", "Credit Card", "Debit Card", "Check", "Other");

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private static class User {
		String password, currency, defaultPaymentMethod;
		BigDecimal monthlyIncome;
	}

	private static class Expense {
		int id, paymentType;
		Date date;
		String description;
		BigDecimal amount;
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Map<Integer, Expense>> expenses = new HashMap<String, Map<Integer, Expense>>();
	private int nextId = 1;
	private HttpServer server;

	/**
	 * Reads the users: one a line, "username password currency defaultPaymentMethod monthlyIncome".
	 * A default payment method of "-" is none, and the profile answers it as nil.
	 */
	public ExpenseService(Path usersFile) throws IOException {
		for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 5 || f[0].startsWith("#")) {
				continue;
			}
			User user = new User();
			user.password = f[1];
			user.currency = f[2];
			user.defaultPaymentMethod = "-".equals(f[3]) ? null : f[3];
			user.monthlyIncome = new BigDecimal(f[4]);
			users.put(f[0], user);
			expenses.put(f[0], new TreeMap<Integer, Expense>());
		}
	}

	/** Listens on the loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element request = firstChild(firstChild(factory.newDocumentBuilder().parse(in).getDocumentElement(), "Body"), null);
			Map<String, String> args = new HashMap<String, String>();
			for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					args.put(n.getLocalName(), n.getTextContent());
				}
			}
			body = answer(request.getLocalName(), args);
		} catch (Exception e) {
			status = 500;
			body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></SOAP-ENV:Fault>";
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
				+ "\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:ns1=\"urn:userService\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The body of the reply to one call; throws for a fault. */
	private String answer(String method, Map<String, String> args) throws Exception {
		String username = args.get("username");
		User user = users.get(username);
		if (user == null || !user.password.equals(args.get("password"))) {
			throw new IllegalArgumentException("Invalid username or password");
		}
		Map<Integer, Expense> own = expenses.get(username);
		String result;
		switch (method) {
		case "login":
			result = element("loginResult", simple("loginSuccess", "boolean", "true"));
			break;
		case "getUserProfile":
			result = element("profile", simple("currency", "string", user.currency)
					+ simple("defaultPaymentMethod", "string", user.defaultPaymentMethod));
			break;
		case "newExpense": {
			Expense expense = new Expense();
			fill(expense, args);
			expense.id = nextId++;
			own.put(expense.id, expense);
			result = element("newExpenseResult", simple("newExpenseSuccess", "boolean", "true"));
			break;
		}
		case "updateExpense": {
			Expense expense = own.get(Integer.valueOf(args.get("expenseId")));
			if (expense != null) {
				fill(expense, args);
			}
			result = element("updateExpenseResult", simple("updateExpenseSuccess", "boolean", "" + (expense != null)));
			break;
		}
		case "deleteExpense": {
			boolean deleted = own.remove(Integer.valueOf(args.get("expenseId"))) != null;
			result = element("deleteExpenseResult", simple("deleteSuccess", "boolean", "" + deleted));
			break;
		}
		case "listExpensesInMonth": {
			StringBuilder records = new StringBuilder();
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (Expense e : inMonth(own, args)) {
				records.append(element("expenseRecords", simple("expenseId", "string", "" + e.id)
						+ simple("expenseDate", "string", iso.format(e.date))
						+ simple("expenseDescription", "string", e.description)
						+ simple("expenseAmount", "string", money(e.amount))
						+ simple("expensePaymentType", "string", "" + e.paymentType)));
			}
			result = array("expenseList", records.toString());
			break;
		}
		case "listExpensesGroupByDescription": {
			Map<String, BigDecimal> sums = new TreeMap<String, BigDecimal>();
			for (Expense e : inMonth(own, args)) {
				sums.merge(e.description, e.amount, BigDecimal::add);
			}
			StringBuilder items = new StringBuilder();
			for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
				items.append(element("item", simple("description", "string", sum.getKey())
						+ simple("amount", "string", money(sum.getValue()))));
			}
			result = array("expensesGroupByDescription", items.toString());
			break;
		}
		case "getIncomeExpenseForGivenMonth": {
			BigDecimal total = BigDecimal.ZERO;
			for (Expense e : inMonth(own, args)) {
				total = total.add(e.amount);
			}
			result = element("incomeExpenseResult", simple("incomeAmount", "string", money(user.monthlyIncome))
					+ simple("expenseAmount", "string", money(total)));
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown method " + method);
		}
		return "<ns1:" + method + "Response>" + result + "</ns1:" + method + "Response>";
	}

	private static void fill(Expense expense, Map<String, String> args) throws ParseException {
		SimpleDateFormat us = new SimpleDateFormat("M/d/yyyy");
		us.setLenient(false);
		int paymentType = PAYMENT_TYPES.indexOf(args.get("expensePaymentType"));
		if (paymentType < 0) {
			throw new IllegalArgumentException("Unknown payment type " + args.get("expensePaymentType"));
		}
		expense.date = us.parse(args.get("expenseDate"));
		expense.description = args.get("expenseDescription");
		expense.amount = new BigDecimal(args.get("expenseAmount").trim());
		expense.paymentType = paymentType;
	}

	/** The user's expenses in the request's year and 1-based month, by date. */
	private static List<Expense> inMonth(Map<Integer, Expense> own, Map<String, String> args) {
		int year = Integer.parseInt(args.get("year"));
		int month = Integer.parseInt(args.get("month"));
		List<Expense> found = new ArrayList<Expense>();
		Calendar cal = Calendar.getInstance();
		for (Expense e : own.values()) {
			cal.setTime(e.date);
			if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) + 1 == month) {
				found.add(e);
			}
		}
		found.sort((a, b) -> a.date.compareTo(b.date));
		return found;
	}

	private static String money(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String element(String name, String content) {
		return "<" + name + ">" + content + "</" + name + ">";
	}

	private static String array(String name, String content) {
		return "<" + name + " xsi:type=\"SOAP-ENC:Array\">" + content + "</" + name + ">";
	}

	private static String simple(String name, String type, String value) {
		if (value == null) {
			return "<" + name + " xsi:nil=\"true\"/>";
		}
		return "<" + name + " xsi:type=\"xsd:" + type + "\">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("No " + (localName == null ? "request" : localName) + " element");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path users = Paths.get(args.length > 1 ? args[1] : "stubs/service/users.txt");
		int bound = new ExpenseService(users).start(port);
		System.out.println("Expense service stub at http://127.0.0.1:" + bound + "/");
	}
}
