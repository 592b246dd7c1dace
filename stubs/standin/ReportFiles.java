/*
 * Stand-in, not the real thing: writes StandInServer's last report as a file of the asked format
 * (1 html, 2 pdf, 4 xls, 8 xlsx, 16 xml, 32 csv). The xls is Excel's XML spreadsheet, not the
 * binary one; the pdf is one plain page.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ReportFiles {

    static StandInServer.Reply export(StandInServer.Report report, int format) {
        List<String[]> lines = new ArrayList<>(report.stats);
        lines.addAll(report.rows);
        StringBuilder text = new StringBuilder();
        switch (format) {
            case 1:
                text.append("<html><head><meta charset=\"utf-8\"><title>").append(xml(report.title)).append("</title></head><body><h1>")
                        .append(xml(report.title)).append("</h1><table border=\"1\">");
                for (String[] line : lines)
                    text.append("<tr><td>").append(String.join("</td><td>", escape(line))).append("</td></tr>");
                return file("text/html", text.append("</table></body></html>").toString());
            case 2:
                return new StandInServer.Reply(200, "application/pdf", pdf(report.title, lines));
            case 4:
                text.append("<?xml version=\"1.0\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"")
                        .append(" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"Report\"><Table>");
                for (String[] line : lines)
                    text.append("<Row><Cell><Data ss:Type=\"String\">").append(String.join("</Data></Cell><Cell><Data ss:Type=\"String\">", escape(line)))
                            .append("</Data></Cell></Row>");
                return file("application/vnd.ms-excel", text.append("</Table></Worksheet></Workbook>").toString());
            case 8:
                return new StandInServer.Reply(200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx(lines));
            case 16:
                text.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><report title=\"").append(xml(report.title)).append("\">");
                for (String[] line : lines)
                    text.append("<row><cell>").append(String.join("</cell><cell>", escape(line))).append("</cell></row>");
                return file("application/xml", text.append("</report>").toString());
            case 32:
                for (String[] line : lines)
                    text.append(String.join(";", line)).append("\r\n");
                return file("text/csv", text.toString());
            default:
                return StandInServer.Reply.error(4);
        }
    }

    private static StandInServer.Reply file(String type, String text) {
        return new StandInServer.Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String[] escape(String[] line) {
        String[] escaped = new String[line.length];
        for (int i = 0; i < line.length; i++)
            escaped[i] = xml(line[i]);
        return escaped;
    }

    /** One A4 page of Helvetica text, a line per row; characters outside Latin-1 become "?". */
    private static byte[] pdf(String title, List<String[]> lines) {
        StringBuilder content = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL (").append(pdfText(title)).append(") Tj");
        for (String[] line : lines)
            content.append(" T* (").append(pdfText(String.join("   ", line))).append(") Tj");
        content.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray())
            out.append(c > 0xFF ? '?' : c == '(' || c == ')' || c == '\\' ? "\\" + c : String.valueOf(c));
        return out.toString();
    }

    /** The smallest workbook Excel opens: one sheet of inline strings. */
    private static byte[] xlsx(List<String[]> lines) {
        StringBuilder sheet = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        for (String[] line : lines) {
            sheet.append("<row>");
            for (String cell : escape(line))
                sheet.append("<c t=\"inlineStr\"><is><t>").append(cell).append("</t></is></c>");
            sheet.append("</row>");
        }
        sheet.append("</sheetData></worksheet>");
        String rels = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
        String[][] parts = {
                {"[Content_Types].xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                        + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                        + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                        + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>"
                        + "<Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/></Types>"},
                {"_rels/.rels", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                        + "<Relationship Id=\"rId1\" Type=\"" + rels + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>"},
                {"xl/workbook.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\""
                        + rels + "\"><sheets><sheet name=\"Report\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>"},
                {"xl/_rels/workbook.xml.rels", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                        + "<Relationship Id=\"rId1\" Type=\"" + rels + "/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>"},
                {"xl/worksheets/sheet1.xml", sheet.toString()}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String[] part : parts) {
                zip.putNextEntry(new ZipEntry(part[0]));
                zip.write(part[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
