package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DG1 of an EU driving licence (tag 0x61): the holder and licence details (0x5F03-0x5F0E) and the
 * vehicle categories (0x87 entries). Dates are given as on the chip, {@code ddMMyyyy}.
 */
public class DG1File extends DrivingLicenseFile {
    private String issuingMemberState;
    private String dateOfBirth;
    private String dateOfExpiry;
    private final List<Category> categories = new ArrayList<>();

    public DG1File(InputStream inputStream) throws IOException {
        super(inputStream);
        forEachElement((tag, value) -> {
            switch (tag) {
                // When a tag appears more than once, the last value wins; absent tags leave the
                // field null.
                case 0x5F03: issuingMemberState = toText(value); break;
                // Dates are stored as BCD, not text, hence toDigits instead of toText.
                case 0x5F06: dateOfBirth = toDigits(value); break;
                case 0x5F0B: dateOfExpiry = toDigits(value); break;
                // Each 0x87 element is one category entry, kept in chip order.
                case 0x87: categories.add(new Category(value)); break;
                default: break;
            }
        });
    }

    /** Issuing member state, as its alpha-3 code. */
    public String getIssuingMemberState() {
        return issuingMemberState;
    }

    /** Date of birth (field 3), ddMMyyyy. */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /** Date of expiry (field 4b), ddMMyyyy. */
    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public List<Category> getCategories() {
        // Returns the list itself, not a copy.
        return categories;
    }

    /**
     * One vehicle category entry: {@code category;dateOfIssue;dateOfExpiry;code;sign;value}.
     */
    public static class Category {
        private final String category;

        Category(byte[] entry) {
            int end = 0;
            // The category is the text before the first ';', or the whole entry when there is
            // none: "B;01012010;..." gives "B".
            while (end < entry.length && entry[end] != ';') {
                end++;
            }
            category = toText(Arrays.copyOf(entry, end));
        }

        /** The category, e.g. {@code B}. */
        public String getCategory() {
            return category;
        }
    }
}
