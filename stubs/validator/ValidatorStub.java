// HTML checker stand-in for Validate (not the Nu HTML Checker): a small loopback server that answers
// the checker's JSON interface with the result of a real well-formedness check by the JDK's XML parser.
//   java stubs/validator/ValidatorStub.java <port>        (default 8890; 0 picks a free port)
// Prints "ValidatorStub http://127.0.0.1:<port>/" first: set that address as the validator address.
//   POST /?out=json with the document as body (Content-Type text/html; charset=...) answers
//   {"messages":[{"type":"error","lastLine":N,"lastColumn":N,"message":"..."}]}, empty when the document is
//   well formed. Before parsing, HTML void elements (<br>, <meta>...) are closed, the doctype is dropped,
//   script/style contents are blanked and entities XML lacks are escaped (lines are kept), so an unclosed or
//   mismatched tag is reported at its line. The parser stops at the first fatal error.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ValidatorStub {
    private static final Pattern VOID = Pattern.compile("(?i)<(area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr)\\b([^>]*?)/?>");
    private static final Pattern RAW = Pattern.compile("(?is)(<(script|style)\\b[^>]*>)(.*?)(</\\2\\s*>)");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8890), 0);
        server.createContext("/", ValidatorStub::handle);
        server.start();
        System.out.println("ValidatorStub http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (!"POST".equals(ex.getRequestMethod()) || query == null || !query.matches("(.*&)?out=json(&.*)?")) {
            send(ex, 400, "text/plain", "POST the document with out=json");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher cs = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(type == null ? "" : type);
        Charset charset = StandardCharsets.UTF_8;
        try {
            if (cs.find()) charset = Charset.forName(cs.group(1));
        } catch (IllegalArgumentException e) {
            // unknown charset: UTF-8
        }
        String doc = new String(ex.getRequestBody().readAllBytes(), charset);
        StringBuilder json = new StringBuilder("{\"messages\":[");
        List<SAXParseException> problems = check(doc);
        for (int i = 0; i < problems.size(); i++) {
            SAXParseException p = problems.get(i);
            json.append(i > 0 ? "," : "").append("{\"type\":\"error\",\"lastLine\":").append(p.getLineNumber())
                .append(",\"lastColumn\":").append(p.getColumnNumber()).append(",\"message\":\"").append(escape(p.getMessage())).append("\"}");
        }
        send(ex, 200, "application/json; charset=utf-8", json.append("]}").toString());
    }

    static List<SAXParseException> check(String doc) {
        doc = doc.replaceFirst("(?is)<!DOCTYPE[^>]*>", "");
        Matcher raw = RAW.matcher(doc);
        StringBuilder sb = new StringBuilder();
        while (raw.find()) raw.appendReplacement(sb, Matcher.quoteReplacement(raw.group(1) + raw.group(3).replaceAll("[^\\n]", " ") + raw.group(4)));
        raw.appendTail(sb);
        doc = VOID.matcher(sb).replaceAll("<$1$2/>").replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)", "&amp;");
        List<SAXParseException> problems = new ArrayList<>();
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            org.xml.sax.XMLReader reader = f.newSAXParser().getXMLReader();
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setContentHandler(new DefaultHandler());
            reader.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                public void error(SAXParseException e) {
                    problems.add(e);
                }

                public void fatalError(SAXParseException e) throws SAXParseException {
                    problems.add(e);
                    throw e;
                }
            });
            reader.parse(new InputSource(new StringReader(doc)));
        } catch (SAXParseException e) {
            // recorded
        } catch (Exception e) {
            problems.add(new SAXParseException(e.toString(), null, null, 0, 0));
        }
        return problems;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
