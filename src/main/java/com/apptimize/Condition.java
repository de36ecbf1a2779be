/*
 * Parses targeting conditions from JSON, writes them back to JSON, and evaluates them against a
 * TargetingContext using three-valued logic, where null means the result cannot be determined. The
 * static typeByOperator map gives each operator a ValueType, and that type decides three things:
 * how fromJson reads the value, how toJson writes it, and which branch of evaluate runs. For
 * value, list, set and map conditions, a Selector supplies the left operand. compareValues then
 * lines up numbers and strings and hands the pair to string, version, double or boolean
 * comparison. Compound conditions evaluate their nested Conditions recursively. JSON keys and log
 * text come from a string table decoded during class initialization, before versionPattern and the
 * static map are set up.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are immutable once built; every field is final, and nested lists, sets and maps are
 * wrapped as unmodifiable in fromJson.
 */
public class Condition {
  // Encoded string table, decoded once when the class is initialized
  private static final String[] strings = decodeAll( new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", ""
  } );
  public static int loopFlag;
  static final String logTag = Condition.class.getSimpleName();
  /**
   * Compiled once and shared. compareVersions passes each match to Integer.parseInt, so a match
   * that does not parse as an int raises NumberFormatException, which compareStrings turns into
   * null.
   */
  private final static Pattern versionPattern = Pattern .compile( decode( "" ) );
  private final ValueType valueType;
  private final Selector selector;
  private final Operator operator;
  private final Object value; // One of String, Number, List<Condition>, List<Object>, Set<String>, Map<String, String>
  private final SdkContext environment;
  /**
   * Filled only by the static block during class loading and only read afterwards. typeFor maps
   * any operator missing from it to ValueType.UNKNOWN.
   */
  private final static Map<Operator, ValueType> typeByOperator = new HashMap<Operator, ValueType>();

  static {
    // Comparison operators take a single scalar; IN/NOT_IN take a list, INTERSECTS a set,
    // MATCHES_ANY a map, the logical operators nested conditions, and the presence and support
    // checks an attribute key.
    typeByOperator.put( Operator.EQUALS, ValueType.VALUE );
    typeByOperator.put( Operator.NOT_EQUALS, ValueType.VALUE );
    typeByOperator.put( Operator.MATCHES_REGEX, ValueType.VALUE );
    typeByOperator.put( Operator.NOT_MATCHES_REGEX, ValueType.VALUE );
    typeByOperator.put( Operator.GREATER_THAN, ValueType.VALUE );
    typeByOperator.put( Operator.GREATER_THAN_OR_EQUAL, ValueType.VALUE );
    typeByOperator.put( Operator.LESS_THAN, ValueType.VALUE );
    typeByOperator.put( Operator.LESS_THAN_OR_EQUAL, ValueType.VALUE );
    typeByOperator.put( Operator.IS_TRUE, ValueType.VALUE );
    typeByOperator.put( Operator.MATCHES_ANY, ValueType.MAP );
    typeByOperator.put( Operator.IN, ValueType.LIST );
    typeByOperator.put( Operator.NOT_IN, ValueType.LIST );
    typeByOperator.put( Operator.INTERSECTS, ValueType.SET );
    typeByOperator.put( Operator.AND, ValueType.CONDITIONS );
    typeByOperator.put( Operator.OR, ValueType.CONDITIONS );
    typeByOperator.put( Operator.NOT, ValueType.CONDITIONS );
    typeByOperator.put( Operator.RESULT_UNKNOWN, ValueType.CONDITIONS );
    typeByOperator.put( Operator.RESULT_KNOWN, ValueType.CONDITIONS );
    typeByOperator.put( Operator.IS_NULL, ValueType.ATTRIBUTE );
    typeByOperator.put( Operator.IS_NOT_NULL, ValueType.ATTRIBUTE );
    typeByOperator.put( Operator.EXISTS, ValueType.ATTRIBUTE );
    typeByOperator.put( Operator.NOT_EXISTS, ValueType.ATTRIBUTE );
    typeByOperator.put( Operator.IS_SUPPORTED_OPERATOR, ValueType.ATTRIBUTE );
    typeByOperator.put( Operator.IS_UNSUPPORTED_OPERATOR, ValueType.ATTRIBUTE );
  }

  /**
   * Decodes in place and returns the same array, so the field holds the decoded entries.
   */
  private static String[] decodeAll( String[] encoded ) {
    for ( int i = 0; i < encoded.length; i++ ) {
      encoded[i] = decode( encoded[i] );
    }
    return encoded;
  }

  // Each character is XORed with a five-value repeating key
  private static String decode( String encoded ) {
    // XOR is its own inverse, so applying the same key sequence to a decoded string would restore
    // the input.
    char[] chars = encoded.toCharArray();
    for ( int i = 0; i < chars.length; i++ ) {
      int key;
      // The key depends only on the character's position modulo 5; characters 0, 5, 10, and so on
      // share one key.
      switch ( i % 5 ) {
        case 0:
          key = 88;
          break;
        case 1:
          key = 126;
          break;
        case 2:
          key = 111;
          break;
        case 3:
          key = 37;
          break;
        default:
          key = 98;
          break;
      }
      chars[i] = (char) ( chars[i] ^ key );
    }
    // Interning makes equal decoded strings share one instance.
    return new String( chars ).intern();
  }

  /**
   * Private, so fromJson is the only way to build a Condition.
   */
  private Condition(ValueType valueType, Selector selector, Operator operator, Object value, SdkContext environment ) {
    this.valueType = valueType;
    this.selector = selector;
    this.operator = operator;
    this.value = value;
    this.environment = environment;
  }

  /**
   * Each selector key that is present replaces the selector chosen before it, so when several are
   * present the attribute key, read last, wins. After the value is parsed, more than one of the
   * constant, scope, user and event names being non-null throws JSONException; the attribute key
   * is not part of that count.
   */
  public static Condition fromJson(JSONObject json, SdkContext environment ) {
    Selector selector = null;
    // With a null fallback, optString returns null for an absent key, which is what the null
    // checks below test.
    String constantSelectorName = json.optString( strings[13], null );
    if ( null != constantSelectorName ) {
      selector = new ConstantSelector( constantSelectorName );
    }
    String scopeSelectorName = json.optString( strings[12], null );
    if ( null != scopeSelectorName ) {
      selector = new ScopeSelector( scopeSelectorName );
    }
    String eventSelectorName = json.optString( strings[14], null );
    if ( null != eventSelectorName ) {
      selector = new EventSelector( eventSelectorName );
    }
    String userSelectorName = json.optString( strings[11], null );
    if ( null != userSelectorName ) {
      selector = new UserSelector(userSelectorName, environment);
    }
    String attributeSelectorKey = json.optString( strings[2], null );
    if ( null != attributeSelectorKey ) {
      selector = new AttributeSelector( attributeSelectorKey );
    }
    String operatorName = json.optString( strings[7] );
    Operator operator = parseOperator( operatorName );
    ValueType valueType = typeFor( operator );
    Object value = null;
    if( valueType == ValueType.CONDITIONS ) {
      // A nested element that fails to parse, for example because it is not an object or itself
      // carries conflicting selectors, is stored as null rather than dropped. Positions are kept,
      // and evaluateCompound treats a null entry as unknown.
      JSONArray valueJson = json.optJSONArray( strings[15] );
      if ( null == valueJson ) {
        value = null;
      } else {
        List<Condition> list = new ArrayList<Condition>();
        for ( int i = 0; i != valueJson.length(); ++i ) {
          Condition nestedCondition;
          try {
            nestedCondition = Condition.fromJson( valueJson.getJSONObject( i ), environment );

          } catch ( Exception e ) {
            nestedCondition = null;
          }
          list.add( nestedCondition );
        }
        value = Collections.unmodifiableList( list );
      }
    } else if ( valueType == ValueType.LIST ) {
      // Only String and Number elements are kept. JSON nulls and any other element type become
      // null entries, which evaluateAgainstList treats as unknown.
      JSONArray valueJson = json.optJSONArray( strings[9] );
      if ( null == valueJson ) {
        value = null;
      } else {
        List<Object> list = new ArrayList<Object>();
        for ( int i = 0; i != valueJson.length(); ++i ) {
          if( valueJson.isNull( i ) ) {
            list.add( null );
          } else {
            Object valueElement = valueJson.get( i );
            if( valueElement instanceof String || valueElement instanceof Number ) {
              list.add( valueJson.get( i ) );
            } else {
              list.add(null);
            }
          }
        }
        value = Collections.unmodifiableList( list );
      }
    } else if ( valueType == ValueType.SET && operator==Operator.INTERSECTS) {
      JSONArray valueJson = json.optJSONArray( strings[10] );
      if ( null == valueJson ) {
        value = null;
      } else {
        Set<String> set = new HashSet<String>();
        for ( int i = 0; i != valueJson.length(); ++i ) {
          if( valueJson.isNull( i ) ) {
            set.add( null );
          } else {
            Object valueElement = valueJson.get( i );
            if( valueElement instanceof String ) {
              set.add( (String) valueJson.get( i ) );
            } else if( valueElement instanceof Integer || valueElement instanceof Number ) {
              set.add( valueJson.get( i ).toString() );
            } else {
              set.add( null );
            }
          }
        }
        value = Collections.unmodifiableSet( set );
      }
    } else if ( valueType == ValueType.MAP && operator==Operator.MATCHES_ANY ) {
      JSONObject valueJson = json.optJSONObject( strings[16] );
      if ( null == valueJson ) {
        value = null;
      } else {
        // The typed map is copied into a new HashMap before wrapping, so the condition keeps its
        // own copy.
        Map<String, Object> typedMap = new HashMap<String, Object>( JsonUtils.toTypedMap( valueJson, String.class ) );
        value = Collections.unmodifiableMap( typedMap );
      }
    } else if( valueType==ValueType.VALUE || valueType==ValueType.ATTRIBUTE) {
      // json.get throws JSONException when the key is absent. Only a String or Number value
      // survives; booleans, arrays and objects become null.
      if( json.isNull( strings[4] ) ) {
        value = null;
      } else {
        value = json.get( strings[8] );
        if( !(value instanceof String || value instanceof Number) ) {
          value = null;
        }
      }
    } else {
      // This branch is reached only for ValueType.UNKNOWN. It keeps whatever raw value is present,
      // and evaluate later returns null for such a condition.
      Log2.logInfo( logTag, strings[3] );
      value = json.opt( strings[5] );
    }
    if ( DeviceIdentity.countNonNull( constantSelectorName, scopeSelectorName, userSelectorName, eventSelectorName ) > 1 ) {
      throw new JSONException( strings[6] );
    }
    return new Condition( valueType, selector, operator, value, environment );
  }

  /**
   * Writes the selector's own keys, the operator name, and then the value under a key chosen by
   * value type. A null value leaves out the value key entirely.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    if ( selector != null ) {
      selector.writeTo( json );
    }
    json.put( strings[24], operatorName( operator ) );
    if( value == null ) {
      return json;
    } else if( valueType == ValueType.CONDITIONS ) {
      @SuppressWarnings("unchecked")
      List<Condition> typedValue = (List<Condition>)value;
      JSONArray valueJson = new JSONArray();
      for( Condition c : typedValue ) {
        if( c==null ) {
          // A null nested condition is written as JSONObject.NULL so the array keeps its length
          // and positions.
          valueJson.put(JSONObject.NULL);
        } else {
          valueJson.put( c.toJson() );
        }
      }
      json.put( strings[21], valueJson );
    } else if( valueType == ValueType.LIST ) {
      @SuppressWarnings("unchecked")
      List<Object> typedValue = (List<Object>)value;
      JSONArray valueJson = new JSONArray();
      for( Object o : typedValue ) {
        valueJson.put( o );
      }
      json.put( strings[22], valueJson );
    } else if( valueType == ValueType.SET ) {
      @SuppressWarnings("unchecked")
      Set<String> typedValue = (Set<String>)value;
      JSONArray valueJson = new JSONArray();
      for( String s : typedValue ) {
        valueJson.put( s );
      }
      json.put( strings[25], valueJson );
    } else if( valueType==ValueType.MAP && operator==Operator.MATCHES_ANY) {
      @SuppressWarnings("unchecked")
      Map<String, Object> typedValue = (Map<String, Object>)value;
      json.put( strings[23], new JSONObject( typedValue ) );
    } else { // ValueType.VALUE, ValueType.ATTRIBUTE
      json.put( strings[26], value );
    }
    return json;
  }

  /**
   * Each element is serialized with toJson, so a null entry in the list throws
   * NullPointerException.
   */
  public static JSONArray toJsonArray(List<Condition> conditions) {
    JSONArray result = new JSONArray();
    for (Condition c : conditions) {
      result.put(c.toJson());
    }
    return result;
  }

  /**
   * Only VALUE and LIST conditions are written. The result is toJson plus the operand the selector
   * resolves for this context. A null result drops the condition from toJsonArrayFor.
   */
  public JSONObject toJsonFor(TargetingContext options) {
    if( valueType!=ValueType.VALUE && valueType!=ValueType.LIST ) {
      return null;
    }
    JSONObject result = toJson();
    // resolveValue resets the selector when it selects null, so this call can change selector
    // state.
    result.put( strings[66],resolveValue( options ) );
    return result;
  }

  /**
   * Only a strict true counts; false and undetermined (null) results are both left out. Condition
   * does not override equals, so the set holds distinct instances and the input order is not kept.
   */
  public static Set<Condition> filterMatching( List<Condition> conditions, TargetingContext options ) {
    Set<Condition> matching = new HashSet<Condition>();
    for( Condition c : conditions ) {
      Boolean match = c.evaluate( options );
      if( match!=null && match ) {
        matching.add(c);
      }
    }
    return matching;
  }

  public static Set<Condition> filterNotMatching( List<Condition> conditions, TargetingContext options ) {
    // Starts from every condition and removes the matching ones, so the result holds both false
    // and undetermined conditions. Each condition is evaluated once, inside filterMatching.
    Set<Condition> notMatching = new HashSet<Condition>(conditions);
    notMatching.removeAll( filterMatching( conditions, options ) );
    return notMatching;
  }

  public static JSONArray toJsonArrayFor( Collection<Condition> conditions, TargetingContext options) {
    JSONArray result = new JSONArray();
    for (Condition c : conditions) {
      JSONObject condition = c.toJsonFor( options );
      if( condition!=null ) {
        result.put(condition);
      }
    }
    return result;
  }

  /*
    @return True if the condition matches, false if the condition does not match and null if the result cannot be determined
  */
  public Boolean evaluate( TargetingContext options ) {
    // Dispatches on value type. Every branch that cannot decide returns null instead of throwing.
    if ( valueType == ValueType.UNKNOWN ) {
      Log2.logInfo( logTag, strings[51] );
      return null;
    } else if ( valueType == ValueType.VALUE || valueType == ValueType.LIST || valueType == ValueType.MAP || valueType == ValueType.SET) {
      if ( selector!=null ) {
        // The selector decides whether string comparisons in this evaluation use version ordering
        // instead of plain equality.
        boolean compareAsVersions = selector.selectsVersions(options);
        Object leftOperand = resolveValue( options );
        // A left operand the selector cannot resolve makes the result undetermined for all four
        // value types.
        if ( null == leftOperand ) {
          return null;
        } else if ( valueType == ValueType.VALUE ) {
          return evaluateValue( leftOperand, compareAsVersions );
        } else if ( valueType == ValueType.LIST ) {
          return evaluateAgainstList( leftOperand, compareAsVersions );
        } else if ( valueType == ValueType.SET ) {
          return evaluateSetMembership( leftOperand );
        } else {
          return matchesAnyTarget( leftOperand );
        }
      } else {
        Log2.forceWarning( logTag, strings[52] );
        return null;
      }
    } else if ( valueType == ValueType.CONDITIONS ) {
      return evaluateCompound(options);
    } else if ( valueType == ValueType.ATTRIBUTE ) {
      // Attribute conditions use no selector. Their value is the attribute key looked up in the
      // context's provider.
      AttributeProvider attributes = options.getAttributes();
      return evaluateString( attributes );
    } else {
      Log2.logError( logTag, strings[53] + valueType );
      return null;
    }
  }

  /**
   * The left operand is already known to be non-null when called from evaluate; this method only
   * checks the type and delegates.
   */
  private Boolean evaluateValue( Object leftOperand, boolean compareAsVersions ) {
    if ( valueType != ValueType.VALUE ) {
      throw new IllegalStateException();
    }
    if ( leftOperand==null ) {
      Log2.logInfo(logTag, strings[67] );
      return null;
    }

    return compareValues( leftOperand, operator, value, compareAsVersions );
  }

  /**
   * Aligns the two operand types before comparing. A numeric left side parses a string right side
   * as a Double: left 5 and right "5.0" become 5 and 5.0, so EQUALS is true. A string left side is
   * likewise parsed when the right side is numeric. If parsing fails, the types stay mismatched
   * and the type checks below log and return null. For example, left "abc" against 3 yields null.
   */
  private static Boolean compareValues( Object leftOperand, Operator operator, Object rightOperand, boolean compareAsVersions ) {
    if ( leftOperand == null ) {
      return null;
    } else if ( leftOperand instanceof Number && rightOperand instanceof String ) {
      try {
        rightOperand = Double.valueOf( (String) rightOperand );
      } catch ( NumberFormatException e ) {
        // leave rightOperand as is
      }
    }
    if ( leftOperand instanceof String && rightOperand instanceof Number ) {
      try {
        leftOperand = Double.valueOf( (String) leftOperand );
      } catch ( NumberFormatException e ) {
      }
    }
    if ( leftOperand instanceof String ) {
      if (rightOperand==null) {
        Log2.logWarning(logTag, strings[85]);
        return null;
      }
      if ( !(rightOperand instanceof String )) {
        Log2.logWarning( logTag, strings[84] + rightOperand + strings[78]
            + rightOperand.getClass() + strings[80] );
        return null;
      }
      return compareStrings( (String) leftOperand, operator, (String) rightOperand, compareAsVersions );
    } else if ( leftOperand instanceof Number ) {
      if (rightOperand==null) {
        Log2.logWarning(logTag, strings[88]);
        return null;
      }
      if ( !(rightOperand instanceof Number)) {
        Log2.logWarning( logTag, strings[87] + rightOperand + strings[83]
            + rightOperand.getClass() + strings[86] );
        return null;
      }
      return compareDoubles( ( (Number) leftOperand ).doubleValue(), operator, ( (Number) rightOperand ).doubleValue() );
    } else if ( leftOperand instanceof Boolean && rightOperand == null && operator == Operator.IS_TRUE ) { //allow this special case
      return ( (Boolean) leftOperand );
    } else if ( leftOperand instanceof Boolean && rightOperand instanceof String) {
      // The right string must equal one of two table entries, which map to true and false. Any
      // other text makes the result undetermined.
      if ( ((String) rightOperand).equals(strings[81])) {
        rightOperand = true;
      } else if ( ((String) rightOperand).equals(strings[79])) {
        rightOperand = false;
      } else {
        Log2.logWarning( logTag, strings[82] + rightOperand );
        return null;
      }
      return compareBooleans( ( (Boolean) leftOperand ), operator, (Boolean) rightOperand );
    } else {
      return null;
    }
  }

  /**
   * Only EQUALS is defined for booleans; every other operator logs and returns null.
   */
  private static Boolean compareBooleans( boolean left, Operator operator, boolean right ) {
    Log2.forceVerbose(logTag, strings[73] + operatorName( operator ) + strings[72] + left + strings[75] + right);

    if ( operator == Operator.EQUALS) {
      return left==right;
    } else {
      Log2.logWarning(logTag, strings[74] + operator);
      return null;
    }
  }

  private static Boolean compareDoubles( double leftOperand, Operator operator, double rightOperand ) {
    Log2.forceVerbose(logTag, strings[49] + operatorName( operator ) + strings[50] + leftOperand + strings[48] +  rightOperand );
    // Compares with a tolerance of 1e-8. For left 1.000000001 and right 1.0, the difference is
    // 1e-9, so EQUALS and GREATER_THAN_OR_EQUAL are true and GREATER_THAN is false. A difference
    // of exactly 1e-8 is neither EQUALS nor NOT_EQUALS.
    double epsilon = .00000001;
    double difference = leftOperand - rightOperand;
    if ( operator == Operator.EQUALS) {
      return Math.abs(difference) < epsilon;
    } else if ( operator == Operator.NOT_EQUALS) {
      return Math.abs(difference) > epsilon;
    } else if ( operator == Operator.GREATER_THAN) {
      return difference > epsilon;
    } else if ( operator == Operator.GREATER_THAN_OR_EQUAL) {
      return difference > -epsilon;
    } else if ( operator == Operator.LESS_THAN) {
      return difference < -epsilon;
    } else if ( operator == Operator.LESS_THAN_OR_EQUAL) {
      return difference < epsilon;
    } else {
      // Operators with no numeric meaning, such as the regex ones, make the comparison
      // undetermined.
      return null;
    }
  }

  private static Boolean compareStrings( String leftOperand, Operator operator, String rightOperand, boolean compareAsVersions ) {
    Log2.forceVerbose(logTag, strings[44] + operatorName( operator ) + strings[46] + leftOperand + strings[43] +  rightOperand );
    // Regex operators run whatever the version flag says. A pattern that fails to compile gives
    // null for both, and NOT_MATCHES_REGEX negates only a definite result.
    if ( operator == Operator.MATCHES_REGEX) {
      return matchesRegex( leftOperand, rightOperand );
    } else if ( operator == Operator.NOT_MATCHES_REGEX) {
      Boolean result =  matchesRegex( leftOperand, rightOperand );
      if ( result==null ) {
        return null;
      } else {
        return !result;
      }
    } else if ( !compareAsVersions ) {
      if ( operator == Operator.EQUALS) {
        return leftOperand.toLowerCase().equals(rightOperand.toLowerCase());
      } else if ( operator == Operator.NOT_EQUALS) {
        return !leftOperand.toLowerCase().equals(rightOperand.toLowerCase());
      } else {
        return null;
      }
    } else {
      // In version mode all six relations are defined through compareVersions. A group too large
      // for an int throws NumberFormatException, which is logged and gives null.
      try {
        if ( operator == Operator.EQUALS) {
          return compareVersions( leftOperand, rightOperand)==0;
        } else if ( operator == Operator.NOT_EQUALS) {
          return compareVersions( leftOperand, rightOperand)!=0;
        } else if ( operator == Operator.GREATER_THAN) {
          return compareVersions( leftOperand, rightOperand)>0;
        } else if ( operator == Operator.GREATER_THAN_OR_EQUAL) {
          return compareVersions( leftOperand, rightOperand)>=0;
        } else if ( operator == Operator.LESS_THAN) {
          return compareVersions( leftOperand, rightOperand)<0;
        } else if ( operator == Operator.LESS_THAN_OR_EQUAL) {
          return compareVersions( leftOperand, rightOperand)<=0;
        } else {
          return null;
        }
      } catch ( NumberFormatException e ) {
        Log2.logError( logTag, strings[45], e);
        return null;
      }
    }
  }

  private static Boolean matchesRegex( String left, String regex ) {
    try {
      // The whole input must match, not just part of it, and case is ignored: "abc" against "b" is
      // false, while "ABC" against "a.c" is true. The pattern is compiled on every call.
      return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher( left ).matches();
    } catch ( PatternSyntaxException e ) {
      Log2.forceError(logTag, strings[56] + regex );
      return null;
    }
  }

  /**
   * Applies only to AttributeSelector. The attribute name picks a URL template from the context's
   * configuration. A missing template, or a null name, throws ApiException instead of returning
   * null.
   */
  private String resolveAttribute( TargetingContext options) {
    if ( ! (selector instanceof AttributeSelector) ) {
      return null;
    }
    String attribute = AttributeSelector.attributeName((AttributeSelector)selector);
    String urlStr = attribute==null?null:(String) options.getConfiguration().getUrlTemplates()
        .get( attribute );
    if (urlStr == null) {
      throw new ApiException( strings[47] );
    }
    return buildUrl(urlStr, options.getParameters(), options.getReleaseHash());
  }

  /**
   * Returns null when any placeholder lacks a parameter. Otherwise it appends the release hash as
   * a query parameter. A MalformedURLException is an IOException, and it is rethrown unchecked
   * through sneakyThrow.
   */
  public static String buildUrl( String urlStr, Map<String, Object> parameters, int releaseHash ) {
    try {
      String substitutedParams = substituteParams( urlStr, parameters );
      if ( substitutedParams==null ) {
        return null;
      }
      URL url = appendQuery( new URL( substitutedParams ), strings[65], Integer.toString( releaseHash ) );
      return url.toString();
    } catch ( IOException e ) {
      throw sneakyThrow( e );
    }
  }

  static String substituteParams( String urlStr, Map<String, Object> parameters ) {
    try {
      String paramsSubstituted = urlStr;
      Pattern p = Pattern.compile( strings[1] );
      Matcher m = p.matcher(paramsSubstituted);
      // Group 1 of each match names a parameter. One missing parameter makes the whole template
      // unusable, so null is returned.
      while( m.find() ) {
        Object paramValue = parameters.get(m.group(1));
        if( paramValue == null ) {
          return null;
        }
        // URLEncoder applies form encoding, so, for example, spaces become plus signs.
        String substitution = URLEncoder.encode( paramValue.toString(), strings[0] );
        paramsSubstituted = m.replaceFirst( substitution );
        // A fresh matcher is built on the updated string, and its region starts just past the
        // inserted text, so the next search begins after the substitution. For a match at index 10
        // replaced by five characters, scanning resumes at 15.
        int nextPos = m.start(0) + substitution.length();
        m = p.matcher( paramsSubstituted );
        m.region( nextPos, paramsSubstituted.length() );
      }
      return paramsSubstituted;
    } catch ( IOException e ) {
      throw sneakyThrow( e );
    }
  }

  /**
   * Appends parmName and parmVal to a url. If parmName or parmVal have
   * non-URL-safe characters, specify them unescaped as normal and this method
   * will perform the escaping.
   */
  static URL appendQuery(
      URL url, String parmName, String parmVal ) {
    try {
      String query = url.getQuery();
      // The text appended depends on whether the URL already has a non-empty query.
      String stringToAppend = query == null || query.length() == 0 ? "" : "";
      stringToAppend += URLEncoder.encode( parmName.toString(), strings[69] )
          + "" + URLEncoder.encode( parmVal.toString(), strings[68] );
      // Builds a new URL from the old URL's string plus the encoded pair; the URL passed in is not
      // modified.
      return new URL( url.toString() + stringToAppend );
    } catch ( IOException e ) {
      throw sneakyThrow( e );
    }
  }

  /**
   * Yields at most one key: the resolved URL, left out when it is null or empty. An ApiException
   * from resolveAttribute for a missing template reaches the caller.
   */
  public Set<String> resolveKeys( TargetingContext options ) {
    Set<String> keys = new HashSet<String>();
    String key = resolveAttribute( options );
    if ( null != key && 0!="".compareTo( key ) ) {
      keys.add( key );
    }
    return keys;
  }

  static int compareVersions( String oneStr, String twoStr ) {
    // Walks the numeric groups of both strings in pairs until both run out. A side that has run
    // out counts as 0, so groups 1,2 compare equal to 1,2,0. The first unequal pair decides:
    // groups 1,10 against 1,9 return 1 at the second pair. Only -1, 0 or 1 is returned.
    Matcher oneMatcher = versionPattern.matcher( oneStr );
    Matcher twoMatcher = versionPattern.matcher( twoStr );
    boolean oneFound = true, twoFound = true;
    while( oneFound || twoFound ) {
      int oneNum = 0;
      oneFound = oneMatcher.find();
      if( oneFound ) {
        oneNum = Integer.parseInt(oneMatcher.group());
      }
      int twoNum = 0;
      twoFound = twoMatcher.find();
      if( twoFound ) {
        twoNum = Integer.parseInt(twoMatcher.group());
      }
      if( oneNum < twoNum ) {
        return -1;
      } else if( oneNum > twoNum ) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Behaves like a membership test with three-valued results. Null elements and undetermined
   * comparisons set the result to null, but a later match still sets true and stops the loop. For
   * example, left "a" against [null, "a"] gives true, and against [null, "b"] gives null.
   */
  private Boolean evaluateAgainstList( Object leftOperand, boolean compareAsVersions ) {
    if ( valueType != ValueType.LIST) {
      throw new IllegalStateException();
    }
    if ( value == null ) {
      return null;
    } else {
      @SuppressWarnings("unchecked")
      List<Object> typedList = (List<Object>) value;
      if ( leftOperand==null ) {
        Log2.logInfo(logTag, strings[63] );
        return null;
      }
      Log2.forceVerbose(logTag, strings[62] + operatorName(operator) + strings[59] + leftOperand + strings[60] + typedList );
      Boolean result = false;
      for ( Object element : typedList ) {
        if ( element==null ) {
          result = null;
          Log2.forceVerbose(logTag, strings[61] + leftOperand + strings[58]);
        } else {
          // Plain equals catches exact matches cheaply. The compareValues call below adds numeric
          // tolerance, string-to-number parsing and case-insensitive or version equality, so 3
          // matches "3.0" and "ABC" matches "abc".
          if( leftOperand.equals(element) ) {
            result = true;
            Log2.forceVerbose(logTag, strings[57] + leftOperand + strings[64]+element);
            break;
          }
          Boolean comparisonResult = compareValues( leftOperand, Operator.EQUALS, element, compareAsVersions );
          if ( comparisonResult==null ) {
            result = null;
          } else if ( comparisonResult ) {
            result = true;
            break;
          }
        }
      }
      if ( result==null ) {
        return null;
      } else if ( operator == Operator.NOT_IN) {
        return !result;
      } else if ( operator == Operator.IN) {
        return result;
      } else {
        return null;
      }
    }
  }

  private Boolean evaluateSetMembership( Object leftOperand ) {
    if ( valueType != ValueType.SET) {
      throw new IllegalStateException();
    }
    if ( value == null ) {
      return null;
    } else {
      @SuppressWarnings("unchecked")
      Set<String> typedSet = (Set<String>) value;
      if ( leftOperand==null ) {
        Log2.logInfo(logTag, strings[18] );
        return null;
      }
      Log2.forceVerbose(logTag, strings[17] + operatorName(operator) + strings[20] + leftOperand + strings[19] + typedSet );
      @SuppressWarnings("unchecked")
      Set<String> typedLeftSet = (Set<String>) leftOperand;
      
      // Intersects a copy, because value is an unmodifiable set and retainAll on it directly would
      // throw. The result is true when the two sets share at least one element, so an empty
      // selector set gives false.
      Set<String> tmpSet = new HashSet<String>(typedSet);
      tmpSet.retainAll(typedLeftSet);
      Boolean result = !tmpSet.isEmpty();
      return result;
    }
  }

  private Boolean matchesAnyTarget( Object leftOperand) {
    if ( valueType != ValueType.MAP) {
      throw new IllegalStateException();
    }
    if ( operator != Operator.MATCHES_ANY) {
      Log2.forceWarning(logTag, strings[27] + operator );
      return null;
    }
    if ( value == null ) {
      return null;
    } else {
      @SuppressWarnings("unchecked")
      Map<String, Object> typedMap = (Map<String, Object>) value;
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> typedList = (List<Map<String, Object>>) leftOperand;
      if ( leftOperand==null ) {
        Log2.logInfo(logTag, strings[31] );
        return null;
      }
      Log2.forceVerbose(logTag, strings[30] + operatorName(operator) + strings[28] + leftOperand + strings[29] + typedMap );
      AttributeMap target = new AttributeMap( typedMap );
      for( Map<String, Object> other : typedList ) {
        if( target.countMatches( new AttributeMap( other ), new NullValueProvider())>=0 ) {
          return true;
        }
      }
      return false;
    }
  }

  private Boolean evaluateCompound(TargetingContext options) {
    if ( valueType != ValueType.CONDITIONS) {
      throw new IllegalStateException();
    }
    if ( value == null ) {
      return null;
    } else {
      @SuppressWarnings("unchecked")
      List<Condition> conditions = (List<Condition>) value;
      // An empty nested list gives an undetermined result for every compound operator.
      if ( conditions.size()<1 ) {
        Log2.forceDebug(logTag, strings[34] );
        return null;
      } else if ( operator==Operator.AND ) {
        // AND starts as true, and any definite false ends the loop with false. Null entries or
        // undetermined results leave null unless a later false appears: [unknown, false] gives
        // false, while [true, unknown] gives null.
        Boolean result = true;
        for ( Condition condition : conditions ) {
          if ( null==condition ) {
            result = null;
          } else {
            Boolean conditionResult = condition.evaluate( options );
            if ( null==conditionResult ) {
              result = null;
            } else {
              if ( !conditionResult) {
                result = false;
                break;
              }
            }
          }
        }
        return result;
      } else if ( operator == Operator.OR) {
        // OR mirrors AND: any definite true wins, and otherwise an unknown entry makes the result
        // null.
        Boolean result = false;
        for ( Condition condition : conditions ) {
          if ( null==condition ) {
            result = null;
          } else {
            Boolean conditionResult = condition.evaluate( options );
            if ( null==conditionResult ) {
              result = null;
            } else {
              if ( conditionResult) {
                result = true;
                break;
              }
            }
          }
        }
        return result;
      } else if ( operator == Operator.NOT ) {
        // NOT needs exactly one nested condition and negates only a definite result.
        if ( conditions.size()!=1 ) {
          Log2.logError(logTag, strings[36] );
          return null;
        } else {
          Condition condition = conditions.get( 0 );
          if ( null==condition ) {
            return null;
          } else {
            Boolean conditionResult = condition.evaluate( options );
            if ( null==conditionResult ) {
              return null;
            } else {
              return !conditionResult;
            }
          }
        }
      } else if ( operator==Operator.RESULT_UNKNOWN || operator==Operator.RESULT_KNOWN ) {
        // Reports whether the single nested result was determined, and never returns null when
        // exactly one entry exists. A null nested entry counts as unknown, so RESULT_UNKNOWN is
        // true for it.
        if ( conditions.size()!=1 ) {
          Log2.logError(logTag, strings[37] + operatorName( operator ) + strings[35] );
          return null;
        } else {
          Condition condition = conditions.get( 0 );
          if ( null==condition ) {
            return operator==Operator.RESULT_UNKNOWN;
          } else {
            Boolean conditionResult = condition.evaluate( options );
            if ( null==conditionResult ) {
              return operator==Operator.RESULT_UNKNOWN;
            } else {
              return operator!=Operator.RESULT_UNKNOWN;
            }
          }
        }
      } else {
        return null;
      }
    }
  }

  private Boolean evaluateString( AttributeProvider attributes ) {
    // value holds the attribute key. IS_NULL is true both for a missing key and for a key whose
    // lookup yields null, while EXISTS checks only presence. The two operator-support checks test
    // whether the key text parses to a supported Operator.
    if ( null!=value && value instanceof String ) {
      if ( operator==Operator.IS_NULL ) {
        return lookupValue( (String) value, attributes )==null;
      } else if ( operator==Operator.IS_NOT_NULL ) {
        return lookupValue( (String) value, attributes )!=null;
      } else if ( operator==Operator.EXISTS ) {
        return hasValue( (String) value, attributes );
      } else if ( operator==Operator.NOT_EXISTS ) {
        return !hasValue( (String) value, attributes );
      } else if ( operator==Operator.IS_SUPPORTED_OPERATOR ) {
        return parseOperator( (String) value )!=Operator.UNSUPPORTED;
      } else if ( operator==Operator.IS_UNSUPPORTED_OPERATOR ) {
        return parseOperator( (String) value )==Operator.UNSUPPORTED;
      } else {
        Log2.logWarning(logTag, strings[77] + operatorName( operator ) );
        return null;
      }
    } else if ( operator==Operator.IS_NULL || operator==Operator.NOT_EXISTS || operator==Operator.IS_UNSUPPORTED_OPERATOR) {
      return true;
    } else if ( operator==Operator.IS_NOT_NULL || operator==Operator.EXISTS || operator==Operator.IS_SUPPORTED_OPERATOR) {
      return false;
    } else {
      Log2.logWarning(logTag, strings[76] + operatorName( operator ) );
      return null;
    }
  }

  private Object resolveValue( TargetingContext options ) {
    // Callers reach this only for selector-based types. evaluate has already checked that selector
    // is non-null on that path.
    if ( valueType==ValueType.VALUE || valueType==ValueType.LIST || valueType==ValueType.MAP || valueType == ValueType.SET) {
      Object selected = selector.select( options );
      if ( selected==null ) {
        // A null selection resets the selector before returning.
        selector.reset();
      }
      return selected;
    } else {
      throw new IllegalStateException( strings[89] );
    }
  }

  private static Object lookupValue( String unescapedKey, AttributeProvider attributes ) {
    // Checking presence first means lookup runs only for keys the provider reports as present.
    if ( !hasValue( unescapedKey, attributes ) ) {
      return null;
    } else {
      try {
        Object value =  attributes.lookup( unescapedKey );
        if ( value==null ) {
          Log2.forceDebug(logTag, strings[42] + unescapedKey);
        }
        return value;
      } catch ( RuntimeException e ) {
        Log2.logError( logTag, strings[40] + unescapedKey,
                            e);
        Log2.forceDebug(logTag, strings[41] + unescapedKey);
        return null;
      }
    }
  }

  /**
   * Presence only; a present key whose value is null still counts as existing here.
   */
  private static boolean hasValue( String unescapedKey, AttributeProvider attributes ) {
    boolean result = attributes.contains( unescapedKey );
    if( !result ) {
      Log2.forceDebug(logTag, strings[55] + unescapedKey + strings[54]);
    }
    return result;
  }

  /**
   * Unrecognized text is mapped by Operator.fromString. The UNSUPPORTED result is logged and
   * returned, not thrown.
   */
  static Operator parseOperator( String operatorString ) {
    Operator op = Operator.fromString( operatorString );
    if (op == Operator.UNSUPPORTED) {
      Log2.forceWarning( logTag, strings[70] + operatorString + strings[71] );
    }
    return op;
  }

  /**
   * Returns the enum's toString; an UNSUPPORTED operator is still named, after a warning.
   */
  static String operatorName( Operator op ) {
    if (op == Operator.UNSUPPORTED) {
      Log2.logWarning( logTag, strings[39] + op + strings[38] );
    }
    return op.toString();
  }

  /**
   * Any operator not in typeByOperator, including UNSUPPORTED, becomes ValueType.UNKNOWN, which
   * evaluate treats as undetermined.
   */
  static ValueType typeFor( Operator op ) {
    if ( !typeByOperator.containsKey(op) ) {
      Log2.logWarning( logTag, strings[32]+op+strings[33] );
      return ValueType.UNKNOWN;
    }
    return typeByOperator.get(op);
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
    // T is inferred as RuntimeException at the call sites, so the checked exception needs no
    // throws clause. The method never returns normally; callers write throw sneakyThrow(e) so the
    // compiler sees that branch end.
    throw (T) thrown;
  }
}
