/*
 * Checks a CMS signed-data blob and returns its signed content with an expected byte prefix
 * removed. verify parses the blob and requires exactly one signer and exactly one certificate
 * matching that signer's id. It collects the encoded certificates picked by the wrapped selector
 * and hands the signer certificate and that list to the context for chain checking. The signature
 * is then checked against the holder the chain result supplies, and only then is the content read,
 * prefix-checked and trimmed. Error texts come from decodeString, which decodes and caches entries
 * of a six-slot table; the static initializer fills that table and creates the shared
 * verifierBuilder.
 */
package com.jetbrains.codeWithMe.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;

/**
 * Immutable after construction, so one instance can serve repeated verify calls; the only shared
 * mutable state is the static decode cache.
 */
public final class SignatureVerifier {
  /**
   * Supplies the chain check; verify hands it the signer certificate and the collected extra
   * certificates, and uses its result both for signature checking and in the returned
   * VerificationResult.
   */
  private final SignerContext context;
  /**
   * Never read directly by verify; it reaches the chain check only in inverted form, as the third
   * argument to verifyChain.
   */
  private final boolean strict;

  public SignatureVerifier(final SignerContext context, final boolean strict) {
    this.context = context;
    this.strict = strict;
  }

  /**
   * Steps run in a fixed order: signer count, certificate lookup, chain check, signature check,
   * prefix check. No content is returned unless every earlier step passed. expectedPrefix must be
   * non-null, because its length is read; an empty prefix returns the whole signed content.
   */
  public VerificationResult verify(final byte[] bytes,
                                   final byte[] expectedPrefix)
    throws SignatureException {
    try {
      // Malformed input makes this constructor throw CMSException, which the catch at the end
      // converts into a SignatureException carrying the same message.
      final CMSSignedData signedData = new CMSSignedData(bytes);
      final Store certificateStore = signedData.getCertificates();
      final Collection<SignerInformation> signerInformationCollection =
        signedData.getSignerInfos().getSigners();

      // A blob with no signer is rejected here, so the iterator().next() below always has an
      // element.
      if (signerInformationCollection.isEmpty()) {
        throw new SignatureException(
          decodeString(-1336782930 - -(char) -9883, -1336651860 + -(char) -2104, (int) 105968391367698L));
      }
      // More than one signer is also rejected, so there is never a choice about which signer's
      // certificate and signature to check.
      if (signerInformationCollection.size() > 1) {
        throw new SignatureException(
          decodeString(-1336782930 - -(char) -9884, 1336651860 + (char) -7920, (int) 105968391367698L));
      }
      final SignerInformation signerInformation =
        signerInformationCollection.iterator().next();

      // The signer id acts as a store selector, so this returns only the certificates whose
      // issuer, serial number or key identifier match the signer.
      final Collection<?> x509CertCollection = certificateStore.getMatches(
        signerInformation.getSID());
      // Both zero matches and more than one match fail, so the certificate used below is
      // unambiguous.
      if (x509CertCollection.size() != 1) {
        throw new SignatureException(
          decodeString(-1336782930 - -(char) -9885, 1336651860 + (char) -6558, (int) 105968391367698L));
      }
      // The cast relies on the certificate store holding X509CertificateHolder objects; any other
      // type would raise ClassCastException, which the catch clause does not cover.
      final X509CertificateHolder x509CertHolder =
        (X509CertificateHolder) x509CertCollection.iterator().next();

      // Holds DER encodings rather than holder objects, because verifyChain takes the signer
      // certificate in encoded form as well.
      final List<byte[]> extraCertList =
        new ArrayList<>();
      // Which certificates end up here is decided by SelectorAdapter wrapping the signer id, not
      // by the id's own matching rule used above.
      final Iterator<?> extraCertIter =
        certificateStore
          .getMatches(wrapSelector(signerInformation.getSID()))
          .iterator();
      while (extraCertIter.hasNext()) {
        final Object element = extraCertIter.next();
        // Store entries of any other type are skipped rather than failing the whole verification.
        if (element instanceof X509CertificateHolder) {
          extraCertList.add(((X509CertificateHolder) element).getEncoded());
        }
      }

      // strict is passed negated, so a strict verifier passes false here and a lenient one passes
      // true.
      final ChainVerifier chainVerifier = context.verifyChain(x509CertHolder.getEncoded(),
        extraCertList, !strict);

      // The signer is checked against the holder returned by the chain check, not against the raw
      // certificate taken from the blob. verifierBuilder is a static shared by every instance.
      final SignerInformationVerifier verifier = verifierBuilder.build(chainVerifier.getHolder());

      // verify returns false when the signature does not match the signer's certificate; that case
      // becomes a SignatureException here. Structural problems surface instead as CMSException
      // through the catch.
      if (!signerInformation.verify(verifier)) {
        throw new SignatureException(
          decodeString(-1336782930 - -(char) -9886, -1336651860 + -(char) -12365, (int) 105968391367698L));
      }

      final ByteArrayOutputStream signedContent = new ByteArrayOutputStream();
      // getSignedContent returns null when the content is not encapsulated in the blob, so this
      // step needs a signature that carries its own content.
      signedData.getSignedContent().write(signedContent);
      final byte[] signedBytes = signedContent.toByteArray();

      // Needed because Arrays.copyOf pads with zeros. Without this check, content {1,2} would copy
      // to {1,2,0} and match a prefix {1,2,0}.
      if (signedBytes.length < expectedPrefix.length) {
        throw new SignatureException(
          decodeString(-1336782930 - -(char) -9879, 1336782930 - (char) -271, (int) 105968391367698L));
      }

      final byte[] actualPrefix =
        Arrays.copyOf(signedBytes, expectedPrefix.length);

      // Both arrays have the prefix's length here, so this compares byte by byte.
      if (!Arrays
        .equals(actualPrefix, expectedPrefix)) {
        throw new SignatureException(
          decodeString(-1336782930 - -(char) -9880, 1336782930 - (char) -15635, (int) 105968391367698L));
      }

      // Drops exactly expectedPrefix.length bytes. Content equal to the prefix yields an empty
      // array.
      final byte[] content = Arrays.copyOfRange(
        signedBytes,
        expectedPrefix.length,
        signedBytes.length
      );
      return new VerificationResult(content, chainVerifier);
    } catch (CMSException | IOException | OperatorCreationException e) {
      throw new SignatureException(e.getMessage(), e);
    }
  }

  /**
   * Lets the store query above use SelectorAdapter's matching instead of the signer id's own; the
   * type parameter carries through unchanged.
   */
  private static <T> Selector<T> wrapSelector(final Selector<T> selector) {
    return new SelectorAdapter<>(selector);
  }

  private static CMSException asCmsException(final CMSException e) {
    return e;
  }

  // Decodes and caches an entry of the string table; slot and seed pick the entry, salt and seed key it.
  private static String decodeString(int slot, int salt, int seed) {
    // Folds the arguments into a 16-bit slot number. For example, a combined value of 0x10003
    // masks to 3. The result must fall within the six-slot tables, or the array access throws.
    int index = (slot ^ seed ^ 1281) & 65535;
    // Each slot is decoded at most once per successful decode, then served from decodedStrings. A
    // null encoded slot is never decoded, so the method returns null for it.
    if (decodedStrings[index] == null && encodedStrings[index] != null) {
      char[] units = encodedStrings[index].toCharArray();
      int base;
      // The low byte of the first char selects a base from a 256-way table, with default covering
      // byte value 255. The first char is also decoded itself in the loop below.
      switch (units[0] & 255) {
        case 0:
          base = 156;
          break;
        case 1:
          base = 139;
          break;
        case 2:
          base = 182;
          break;
        case 3:
          base = 247;
          break;
        case 4:
          base = 89;
          break;
        case 5:
          base = 144;
          break;
        case 6:
          base = 41;
          break;
        case 7:
          base = 91;
          break;
        case 8:
          base = 35;
          break;
        case 9:
          base = 43;
          break;
        case 10:
          base = 114;
          break;
        case 11:
          base = 224;
          break;
        case 12:
          base = 243;
          break;
        case 13:
          base = 100;
          break;
        case 14:
          base = 249;
          break;
        case 15:
          base = 236;
          break;
        case 16:
          base = 254;
          break;
        case 17:
          base = 112;
          break;
        case 18:
          base = 50;
          break;
        case 19:
          base = 119;
          break;
        case 20:
          base = 76;
          break;
        case 21:
          base = 105;
          break;
        case 22:
          base = 1;
          break;
        case 23:
          base = 162;
          break;
        case 24:
          base = 217;
          break;
        case 25:
          base = 222;
          break;
        case 26:
          base = 122;
          break;
        case 27:
          base = 79;
          break;
        case 28:
          base = 77;
          break;
        case 29:
          base = 160;
          break;
        case 30:
          base = 22;
          break;
        case 31:
          base = 185;
          break;
        case 32:
          base = 28;
          break;
        case 33:
          base = 159;
          break;
        case 34:
          base = 103;
          break;
        case 35:
          base = 206;
          break;
        case 36:
          base = 96;
          break;
        case 37:
          base = 216;
          break;
        case 38:
          base = 88;
          break;
        case 39:
          base = 146;
          break;
        case 40:
          base = 36;
          break;
        case 41:
          base = 37;
          break;
        case 42:
          base = 99;
          break;
        case 43:
          base = 16;
          break;
        case 44:
          base = 219;
          break;
        case 45:
          base = 125;
          break;
        case 46:
          base = 153;
          break;
        case 47:
          base = 200;
          break;
        case 48:
          base = 218;
          break;
        case 49:
          base = 225;
          break;
        case 50:
          base = 128;
          break;
        case 51:
          base = 44;
          break;
        case 52:
          base = 66;
          break;
        case 53:
          base = 132;
          break;
        case 54:
          base = 199;
          break;
        case 55:
          base = 205;
          break;
        case 56:
          base = 62;
          break;
        case 57:
          base = 253;
          break;
        case 58:
          base = 63;
          break;
        case 59:
          base = 73;
          break;
        case 60:
          base = 248;
          break;
        case 61:
          base = 81;
          break;
        case 62:
          base = 3;
          break;
        case 63:
          base = 235;
          break;
        case 64:
          base = 38;
          break;
        case 65:
          base = 151;
          break;
        case 66:
          base = 245;
          break;
        case 67:
          base = 32;
          break;
        case 68:
          base = 215;
          break;
        case 69:
          base = 158;
          break;
        case 70:
          base = 117;
          break;
        case 71:
          base = 115;
          break;
        case 72:
          base = 134;
          break;
        case 73:
          base = 196;
          break;
        case 74:
          base = 83;
          break;
        case 75:
          base = 179;
          break;
        case 76:
          base = 141;
          break;
        case 77:
          base = 10;
          break;
        case 78:
          base = 49;
          break;
        case 79:
          base = 165;
          break;
        case 80:
          base = 201;
          break;
        case 81:
          base = 27;
          break;
        case 82:
          base = 176;
          break;
        case 83:
          base = 121;
          break;
        case 84:
          base = 58;
          break;
        case 85:
          base = 232;
          break;
        case 86:
          base = 147;
          break;
        case 87:
          base = 184;
          break;
        case 88:
          base = 70;
          break;
        case 89:
          base = 208;
          break;
        case 90:
          base = 241;
          break;
        case 91:
          base = 19;
          break;
        case 92:
          base = 30;
          break;
        case 93:
          base = 110;
          break;
        case 94:
          base = 164;
          break;
        case 95:
          base = 0;
          break;
        case 96:
          base = 124;
          break;
        case 97:
          base = 39;
          break;
        case 98:
          base = 53;
          break;
        case 99:
          base = 191;
          break;
        case 100:
          base = 133;
          break;
        case 101:
          base = 72;
          break;
        case 102:
          base = 69;
          break;
        case 103:
          base = 9;
          break;
        case 104:
          base = 85;
          break;
        case 105:
          base = 61;
          break;
        case 106:
          base = 183;
          break;
        case 107:
          base = 210;
          break;
        case 108:
          base = 149;
          break;
        case 109:
          base = 107;
          break;
        case 110:
          base = 223;
          break;
        case 111:
          base = 71;
          break;
        case 112:
          base = 145;
          break;
        case 113:
          base = 111;
          break;
        case 114:
          base = 120;
          break;
        case 115:
          base = 178;
          break;
        case 116:
          base = 233;
          break;
        case 117:
          base = 197;
          break;
        case 118:
          base = 34;
          break;
        case 119:
          base = 82;
          break;
        case 120:
          base = 51;
          break;
        case 121:
          base = 212;
          break;
        case 122:
          base = 174;
          break;
        case 123:
          base = 102;
          break;
        case 124:
          base = 74;
          break;
        case 125:
          base = 237;
          break;
        case 126:
          base = 207;
          break;
        case 127:
          base = 25;
          break;
        case 128:
          base = 250;
          break;
        case 129:
          base = 168;
          break;
        case 130:
          base = 214;
          break;
        case 131:
          base = 92;
          break;
        case 132:
          base = 170;
          break;
        case 133:
          base = 31;
          break;
        case 134:
          base = 48;
          break;
        case 135:
          base = 118;
          break;
        case 136:
          base = 67;
          break;
        case 137:
          base = 251;
          break;
        case 138:
          base = 45;
          break;
        case 139:
          base = 131;
          break;
        case 140:
          base = 186;
          break;
        case 141:
          base = 239;
          break;
        case 142:
          base = 52;
          break;
        case 143:
          base = 98;
          break;
        case 144:
          base = 24;
          break;
        case 145:
          base = 187;
          break;
        case 146:
          base = 240;
          break;
        case 147:
          base = 126;
          break;
        case 148:
          base = 188;
          break;
        case 149:
          base = 140;
          break;
        case 150:
          base = 42;
          break;
        case 151:
          base = 154;
          break;
        case 152:
          base = 228;
          break;
        case 153:
          base = 234;
          break;
        case 154:
          base = 190;
          break;
        case 155:
          base = 230;
          break;
        case 156:
          base = 15;
          break;
        case 157:
          base = 54;
          break;
        case 158:
          base = 161;
          break;
        case 159:
          base = 255;
          break;
        case 160:
          base = 6;
          break;
        case 161:
          base = 75;
          break;
        case 162:
          base = 113;
          break;
        case 163:
          base = 193;
          break;
        case 164:
          base = 148;
          break;
        case 165:
          base = 86;
          break;
        case 166:
          base = 106;
          break;
        case 167:
          base = 56;
          break;
        case 168:
          base = 116;
          break;
        case 169:
          base = 143;
          break;
        case 170:
          base = 87;
          break;
        case 171:
          base = 138;
          break;
        case 172:
          base = 195;
          break;
        case 173:
          base = 177;
          break;
        case 174:
          base = 93;
          break;
        case 175:
          base = 150;
          break;
        case 176:
          base = 23;
          break;
        case 177:
          base = 18;
          break;
        case 178:
          base = 189;
          break;
        case 179:
          base = 229;
          break;
        case 180:
          base = 59;
          break;
        case 181:
          base = 129;
          break;
        case 182:
          base = 40;
          break;
        case 183:
          base = 220;
          break;
        case 184:
          base = 68;
          break;
        case 185:
          base = 14;
          break;
        case 186:
          base = 127;
          break;
        case 187:
          base = 163;
          break;
        case 188:
          base = 231;
          break;
        case 189:
          base = 137;
          break;
        case 190:
          base = 104;
          break;
        case 191:
          base = 227;
          break;
        case 192:
          base = 198;
          break;
        case 193:
          base = 192;
          break;
        case 194:
          base = 244;
          break;
        case 195:
          base = 155;
          break;
        case 196:
          base = 7;
          break;
        case 197:
          base = 12;
          break;
        case 198:
          base = 181;
          break;
        case 199:
          base = 109;
          break;
        case 200:
          base = 65;
          break;
        case 201:
          base = 221;
          break;
        case 202:
          base = 169;
          break;
        case 203:
          base = 21;
          break;
        case 204:
          base = 80;
          break;
        case 205:
          base = 135;
          break;
        case 206:
          base = 33;
          break;
        case 207:
          base = 175;
          break;
        case 208:
          base = 5;
          break;
        case 209:
          base = 97;
          break;
        case 210:
          base = 194;
          break;
        case 211:
          base = 64;
          break;
        case 212:
          base = 173;
          break;
        case 213:
          base = 171;
          break;
        case 214:
          base = 47;
          break;
        case 215:
          base = 204;
          break;
        case 216:
          base = 180;
          break;
        case 217:
          base = 157;
          break;
        case 218:
          base = 94;
          break;
        case 219:
          base = 252;
          break;
        case 220:
          base = 130;
          break;
        case 221:
          base = 167;
          break;
        case 222:
          base = 20;
          break;
        case 223:
          base = 226;
          break;
        case 224:
          base = 108;
          break;
        case 225:
          base = 238;
          break;
        case 226:
          base = 142;
          break;
        case 227:
          base = 101;
          break;
        case 228:
          base = 242;
          break;
        case 229:
          base = 4;
          break;
        case 230:
          base = 213;
          break;
        case 231:
          base = 8;
          break;
        case 232:
          base = 246;
          break;
        case 233:
          base = 46;
          break;
        case 234:
          base = 2;
          break;
        case 235:
          base = 84;
          break;
        case 236:
          base = 203;
          break;
        case 237:
          base = 60;
          break;
        case 238:
          base = 29;
          break;
        case 239:
          base = 202;
          break;
        case 240:
          base = 11;
          break;
        case 241:
          base = 166;
          break;
        case 242:
          base = 90;
          break;
        case 243:
          base = 152;
          break;
        case 244:
          base = 211;
          break;
        case 245:
          base = 123;
          break;
        case 246:
          base = 172;
          break;
        case 247:
          base = 26;
          break;
        case 248:
          base = 17;
          break;
        case 249:
          base = 95;
          break;
        case 250:
          base = 13;
          break;
        case 251:
          base = 55;
          break;
        case 252:
          base = 78;
          break;
        case 253:
          base = 57;
          break;
        case 254:
          base = 209;
          break;
        default:
          base = 136;
      }
      // The low key byte is the low byte of salt ^ seed minus base, wrapped into 0..255. For
      // example, a low byte of 10 with base 20 gives -10, which becomes 246.
      int lowState = ((salt ^ seed) & 255) - base;
      if (lowState < 0) {
        lowState += 256;
      }
      // The high key byte is bits 8 to 15 of salt ^ seed, reduced by the same base and wrapped the
      // same way.
      int highState = (((salt ^ seed) & 65535) >>> 8) - base;
      if (highState < 0) {
        highState += 256;
      }
      // Even positions use the low state and odd positions the high state, so the two byte streams
      // run side by side.
      for (int offset = 0; offset < units.length; offset++) {
        if (offset % 2 == 0) {
          // The state is an 8-bit value, so only the low byte of each char is changed.
          units[offset] ^= lowState;
          // The state rotates right by 3 within 8 bits, then mixes in the just-decoded char. For
          // example, state 1 rotates to 32 before that XOR. Each char's key therefore depends on
          // every earlier char at the same parity.
          lowState = ((lowState >>> 3 | lowState << 5) ^ units[offset]) & 255;
        }
        else {
          // Mirrors the even branch, using the high state for odd positions.
          units[offset] ^= highState;
          highState = ((highState >>> 3 | highState << 5) ^ units[offset]) & 255;
        }
      }
      // Interning makes repeat calls return the identical String instance. Two threads decoding
      // the same slot for the first time both compute and store an equal value.
      decodedStrings[index] = new String(units).intern();
    }
    return decodedStrings[index];
  }


  /**
   * A single builder, created with a Bouncy Castle digest provider, serves every verify call.
   */
  private static final JcaSignerInfoVerifierBuilder verifierBuilder;

  /**
   * Six slots, filled once by the static initializer and read only by decodeString.
   */
  private static final String[] encodedStrings;

  /**
   * Parallel to encodedStrings; a null slot means not yet decoded.
   */
  private static final String[] decodedStrings;

  // Unpacks the string table from two buffers of length-prefixed chunks, the first keyed with 46, the second with 91.
  static {
    // Shared by both buffers, and position is never reset, so the two buffers together may hold at
    // most six chunks.
    String[] entries = new String[6];
    int position = 0;
    // Starts at -1 because each pass increments first; the increment also steps past the length
    // char read at the end of the previous pass.
    int index = -1;
    // Length of the first chunk of the first buffer; each later chunk's length is the char stored
    // just before it.
    char length = '\n';
    String buffer = "";
    int bufferLength = "".length();
    int salt = 46;
    boolean lastBuffer = false;
    while (true) {
      index++;
      // A chunk that would run past the buffer end is skipped, and no slot is used for it.
      if (index + length <= bufferLength) {
      String chunk = buffer.substring(index, index + length);
      char[] characters = chunk.toCharArray();
      int step = 0;
      // As a do-while, this loop reads characters[0] before any length test, so a zero-length
      // chunk would throw.
      do {
        // Each char is XORed with the buffer's salt combined with one of seven constants chosen by
        // step % 7. For example, step 8 gives 8 % 7 = 1, so it uses 115 ^ salt.
        characters[step] = (char) (characters[step]
            ^ (salt ^ (step % 7 == 0 ? 88 : (step % 7 == 1 ? 115 : (step % 7 == 2 ? 122 : (step % 7 == 3 ? 101 : (step % 7 == 4 ? 4 : (step % 7 == 5 ? 116 : 103))))))));
        step++;
      } while (step < characters.length);
      String constant = new String(characters).intern();
      entries[position++] = constant;
      }
      // For example, a first chunk of length 10 spans indices 0 to 9. Index 10 then holds the next
      // length, and the next chunk starts at 11 after the increment.
      index += length;
      if (index < bufferLength) {
        length = buffer.charAt(index);
        continue;
      }
      // Runs only after the second buffer is exhausted, so the tables and verifierBuilder are set
      // exactly once and then the loop ends.
      if (lastBuffer) {
        encodedStrings = entries;
        decodedStrings = new String[6];
        verifierBuilder = new JcaSignerInfoVerifierBuilder(
          new BcDigestCalculatorProvider()
        );
        break;
      }
      // Resets the walk for the second buffer, which starts with a first-chunk length of '$' and
      // uses salt 91; entries and position carry over.
      buffer = "";
      bufferLength = "".length();
      length = '$';
      index = -1;
      salt = 91;
      lastBuffer = true;
    }
  }

}
