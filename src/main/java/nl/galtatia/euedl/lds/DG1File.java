package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * DG1 of an EU driving licence (tag 0x61): the holder and licence details (0x5F03-0x5F0E) and the
 * vehicle categories (0x87 entries). Dates are given as on the chip, {@code ddMMyyyy}.
 */
public class DG1File extends DrivingLicenseFile {
    private String issuingMemberState;
    private String surname;
    private String otherNames;
    private String dateOfBirth;
    private String placeOfBirth;
    private String dateOfIssue;
    private String dateOfExpiry;
    private String issuingAuthority;
    private String documentNumber;
    private final List<Category> categories = new ArrayList<>();

    public DG1File(InputStream inputStream) throws IOException {
        super(inputStream);
        forEachElement((tag, value) -> {
            switch (tag) {
                case 0x5F03: issuingMemberState = toText(value); break;
                case 0x5F04: surname = toText(value); break;
                case 0x5F05: otherNames = toText(value); break;
                case 0x5F06: dateOfBirth = toDigits(value); break;
                case 0x5F07: placeOfBirth = toText(value); break;
                case 0x5F0A: dateOfIssue = toDigits(value); break;
                case 0x5F0B: dateOfExpiry = toDigits(value); break;
                case 0x5F0C: issuingAuthority = toText(value); break;
                case 0x5F0E: documentNumber = toText(value); break;
                case 0x87: categories.add(new Category(value)); break;
                default: break;
            }
        });
    }

    /** Issuing member state, as its alpha-3 code. */
    public String getIssuingMemberState() {
        return issuingMemberState;
    }

    /** Surname (field 1). */
    public String getSurname() {
        return surname;
    }

    /** Other names (field 2). */
    public String getOtherNames() {
        return otherNames;
    }

    /** Date of birth (field 3), ddMMyyyy. */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /** Place of birth (field 3). */
    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    /** Date of issue (field 4a), ddMMyyyy. */
    public String getDateOfIssue() {
        return dateOfIssue;
    }

    /** Date of expiry (field 4b), ddMMyyyy. */
    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    /** Issuing authority (field 4c). */
    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    /** Licence number (field 5). */
    public String getDocumentNumber() {
        return documentNumber;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * One vehicle category entry: {@code category;dateOfIssue;dateOfExpiry;code;sign;value}, the
     * dates in BCD.
     */
    public static class Category {
        private final String category;
        private final String dateOfIssue;
        private final String dateOfExpiry;
        private final String codes;

        Category(byte[] entry) {
            final List<byte[]> parts = new ArrayList<>();
            int start = 0;
            for (int i = 0; i <= entry.length; i++) {
                if (i == entry.length || entry[i] == ';') {
                    final byte[] part = new byte[i - start];
                    System.arraycopy(entry, start, part, 0, part.length);
                    parts.add(part);
                    start = i + 1;
                }
            }
            category = toText(parts.get(0));
            dateOfIssue = parts.size() > 1 ? toDigits(parts.get(1)) : null;
            dateOfExpiry = parts.size() > 2 ? toDigits(parts.get(2)) : null;
            final StringBuilder rest = new StringBuilder();
            for (int i = 3; i < parts.size(); i++) {
                rest.append(i > 3 ? ";" : "").append(toText(parts.get(i)));
            }
            codes = rest.toString();
        }

        /** The category, e.g. {@code B}. */
        public String getCategory() {
            return category;
        }

        /** ddMMyyyy, or empty. */
        public String getDateOfIssue() {
            return dateOfIssue;
        }

        /** ddMMyyyy, or empty. */
        public String getDateOfExpiry() {
            return dateOfExpiry;
        }

        /** Restriction code, sign and value ({@code code;sign;value}), empty if none. */
        public String getCodes() {
            return codes;
        }
    }
}
