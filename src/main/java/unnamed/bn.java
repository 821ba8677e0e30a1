package unnamed;

/** Checked exception of the barcode decoder for codewords that break the format. */
public final class bn extends Exception {
    public static bn a() {
        return new bn();
    }
}
