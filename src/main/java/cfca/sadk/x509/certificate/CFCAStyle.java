/*
 * Adds nothing to BCStyle; INSTANCE is the shared object to pass wherever an X500NameStyle is
 * needed, and the protected constructor limits construction to subclasses and this package.
 */
package cfca.sadk.x509.certificate;

import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * DN 的显示风格：沿用 BouncyCastle 的 BCStyle（如 CN=..., O=..., C=...）。
 */
public class CFCAStyle extends BCStyle
{
	public static final X500NameStyle INSTANCE = new CFCAStyle();

	protected CFCAStyle()
	{
	}
}
