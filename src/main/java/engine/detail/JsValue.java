/*
 * Represents one dynamically typed script value as a type code plus two slots: an int slot for
 * booleans, numbers and array struct bindings, and an Object slot for strings, host objects,
 * element lists and reference targets. Each setter switches the type and clears or keeps the other
 * slot, so a single instance can change kind in place. applyUnary and applyBinary evaluate
 * operators by overwriting the left operand with the result. Arrays are ObjectLists of JsValue.
 * Once bound to a struct index with bindStruct, resolveElement can also look members up by name
 * through a symbol table.
 */
package engine.detail;

import common.BufferUtils;
import common.ObjectList;

import engine.EngineException;

public final class JsValue
{
    //~ Static -----------------------------------------------------------------

    public static final int  JSNULL   = 0; // 类型定义 null
    public static final int  JSBOOL   = 1; // boolean
    public static final int  JSINT    = 2; // number
    public static final int  JSSTR    = 3; // string
    public static final int  JSOBJ    = 4; // object
    public static final int  JSARRY   = 5; // array
    public static final int  JSREF    = 6; // reference

    /**
     * Operator codes matched by applyUnary, applyBinary and operatorSymbol. They are private, so
     * callers pass the raw numbers, and they are not contiguous.
     */
    private static final byte OPER_EQ    = 4;  //obj==prop
    private static final byte OPER_GT    = 2;  //obj>prop
    private static final byte OPER_LT    = 3;  //obj<prop
    private static final byte OPER_GE    = 6;  //obj>=prop
    private static final byte OPER_LE    = 5;  //obj<=prop
    private static final byte OPER_NE    = 7;  //obj!=prop
    private static final byte OPER_OR    = 8;  //obj||prop
    private static final byte OPER_AND   = 9;  //obj&&prop
    private static final byte OPER_NOT   = 10;  //!obj
    private static final byte OPER_ADD   = 11; //obj+prop
    private static final byte OPER_SUB   = 12; //obj-prop
    private static final byte OPER_MUL   = 13; //obj*prop
    private static final byte OPER_DIV   = 14; //obj/prop
    private static final byte OPER_MINUS = 15; //-obj
    private static final byte OPER_MOD   = 16; //obj%prop
    private static final byte BIT_OR      = 17; //obj|prop
    private static final byte BIT_AND     = 18; //obj&prop
    private static final byte BIT_L_SHIFT = 19; //obj<<prop
    private static final byte BIT_R_SHIFT = 20; //obj>>prop

    //~ Data members -----------------------------------------------------------

    private int    type;                      // 值类型
    /**
     * For boolean it is 0 or 1, for number the value itself, for array the bound struct index into
     * symbolTable or -1 when unbound, and 0 for the other kinds.
     */
    private int    number;                    // value可能表示的4字节数值，boolean int ref
    /**
     * Holds a String for JSSTR, an ObjectList for JSARRY, a host object for JSOBJ and the target
     * JsValue for JSREF. setBoolean, setNumber and setNull leave it null.
     */
    private Object value;                     // 值对象，字符串、对象、数组 等

    //~ Constructors -----------------------------------------------------------

    public JsValue( )
    {
    }

    public JsValue( int v )
    {
        setNumber( v );
    }

    public JsValue( ObjectList list )
    {
        setArray( list );
    }

    /**
     * Goes through assign, so copying an array yields a second JsValue sharing the same ObjectList
     * rather than a copy of its elements.
     */
    public JsValue( JsValue that )
    {
        assign( that );
    }

    public JsValue( String v )
    {
        setString( v );
    }

    public JsValue( boolean q )
    {
        setBoolean( q );
    }

    //~ Methods ----------------------------------------------------------------

    private static String operatorSymbol( int op )
    {
        // Used only to build exception messages. OPER_SUB and OPER_MINUS both print as "-", and
        // unmatched codes print "unknow".
        switch ( op )
        {
        case OPER_EQ:

            return "==";
        case OPER_GT:

            return ">";
        case OPER_LT:

            return "<";
        case OPER_LE:

            return "<=";
        case OPER_GE:

            return ">=";
        case OPER_NE:

            return "!=";
        case OPER_OR:

            return "||";
        case OPER_NOT:

            return "!";
        case OPER_AND:

            return "&&";
        case OPER_ADD:

            return "+";
        case OPER_SUB:

            return "-";
        case OPER_MUL:

            return "*";
        case OPER_DIV:

            return "/";
        case OPER_MINUS:

            return "-";
        case OPER_MOD:

            return "%";
        case BIT_OR:

            return "|";
        case BIT_AND:

            return "&";
        case BIT_L_SHIFT:

            return "<<";
        case BIT_R_SHIFT:

            return ">>";
        default:

            return "unknow";
        }
    }

    private String arrayToString( )
    {
        // Elements are printed with their own toString, so strings appear unquoted and nested
        // arrays recurse: a list holding "a" and an array of 1 prints as [a,[1]].
        StringBuffer buf = new StringBuffer( );

        buf.append( '[' );

        ObjectList list = (ObjectList) value;
        int        len  = list.size( );

        for ( int i = 0; i < len; i++ )
        {
            buf.append( list.get( i ).toString( ) );

            if ( i < (len - 1) )
            {
                buf.append( ',' );
            }
        }

        return buf.append( ']' ).toString( );
    }

    /** 解析数组成员的值,参数name表示为指定的字段名称. */
    public JsValue resolveElement( JsValue name, ObjectList symbolTable )
    {
        /** 不是数组类型的值，直接返回没找到. */
        if ( type != JSARRY )
        {
            return null;
        }

        ObjectList array = (ObjectList) value;
        int        index;

        /** 按属性名取值*/
        if ( name.type == JSSTR )
        {
            /** 结构还没有绑定*/
            if ( number < 0 )
            {
                // A name lookup needs number to hold a struct index set by bindStruct. A value
                // made by setArray or append keeps number at -1 and ends here.
                throw new EngineException( 4,
                    "No yet bind struct :" + name.getString( ) );
            }

            /* 从引用表中查出属性对应的下标*/
            index = ( (MemberLookup) symbolTable.get( number ) ).indexOf( (String)name.value );
        }
        else

            /** 下标取值*/
        {
            // Any non-string key is used through its int slot, so a boolean true reads element 1
            // and a null key reads element 0.
            index = name.number;
        }

        // Reading past either end returns null and never grows the array.
        if ( index < 0 || index >= array.size( ) )
        {
            return null;
        }

        return (JsValue) array.get( index );
    }

    // 10 - 取反 !
    // 15 - 负号 -
    public void applyUnary( int op )
    {
        // Changes this value in place and accepts only three cases: ! on a boolean, ! on null, and
        // unary minus on a number. Every other combination throws code 3.
        if ( (op == OPER_NOT) && ( type == JSBOOL ) )
        {
            number = ( number != 0 ) ? 0 : 1;
        }
        else if ( (op == OPER_NOT) && ( type == JSNULL ) )
        {
            // Treats null as false, so !null turns the value into boolean true.
            type   = JSBOOL;
            number = 1;
        }
        else if ( (op == OPER_MINUS) && ( type == JSINT ) )
        {
            // Plain int negation, so Integer.MIN_VALUE stays unchanged.
            number = -number;
        }
        else
        {
            throw new EngineException( 3, "Invalid operation "+ operatorSymbol( op ) );
        }
    }

    public void setArray( ObjectList array )
    {
        if ( array == null )
        {
            setNull( );
        }
        else
        {
            // When the value is already an array, number is left untouched, so swapping in a new
            // list keeps any struct binding.
            if ( type != JSARRY )
            {
                type   = JSARRY;
                number = -1;
            }

            value = array;
        }
    }

    // 表达式赋值语句最后的赋值 直接把参数值继承到当前值
    // 其他类型比较好复制，数组类型采用了指针直接继承，这种赋值方式
    // 不保证数组内部的值不会随着引用对象的值变化而变化，本函数不适合内部赋值
    public void assign( JsValue that )
    {
        // A null argument turns this value into null rather than failing.
        if ( that != null )
        {
            type   = that.type;
            number = that.number;
            value  = that.value;
        }
        else
        {
            setNull( );
        }
    }

    /** 二元运算，结果保存在当前值中.
     *
     */
    public void applyBinary( JsValue right, int op )
    {
        /**
         * 逻辑运算 &&，|| 只处理两边都是boolean的情况
         */
        if ( (type == JSBOOL) && (right.type == JSBOOL) )
        {
            // Only || and && are decided here. Other operators fall through, so true + false ends
            // in string concatenation and yields "truefalse".
            switch ( op )
            {
            case OPER_OR:
                this.number = ( ( number != 0 ) || ( right.number != 0 ) ) ? 1
                                                                           : 0;

                return;

            case OPER_AND:
                this.number = ( ( number != 0 ) && ( right.number != 0 ) ) ? 1
                                                                           : 0;

                return;

            default:
            }
        }

        // Arithmetic, comparison, shift and bitwise operators on two numbers. Comparisons turn
        // this value into a boolean. == and != have no case here and fall through to the equality
        // block.
        if ( (type == JSINT) && (right.type == JSINT) )
        {
            switch ( op )
            {
            case OPER_ADD:
                this.number += right.number;

                return;

            case OPER_SUB:
                this.number -= right.number;

                return;

            case OPER_MUL:
                this.number *= right.number;

                return;

            case OPER_DIV:
                // Java int division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3. A
                // zero right operand makes / and % throw ArithmeticException.
                this.number /= right.number;

                return;

            case OPER_MOD:
                this.number %= right.number;

                return;

            case OPER_GT:
                this.type   = JSBOOL;

                this.number = ( this.number > right.number ) ? 1 : 0;

                return;

            case OPER_LT:
                this.type   = JSBOOL;

                this.number = ( this.number < right.number ) ? 1 : 0;

                return;

            case OPER_LE:
                this.type   = JSBOOL;

                this.number = ( this.number <= right.number ) ? 1 : 0;

                return;

            case OPER_GE:
                this.type   = JSBOOL;

                this.number = ( this.number >= right.number ) ? 1 : 0;

                return;

            case BIT_L_SHIFT:
                // Java uses only the low five bits of the shift count, so 1 << 33 gives 2.
                this.number <<= right.number;

                return;

            case BIT_R_SHIFT:
                this.number >>= right.number;

                return;

            case BIT_OR:
                this.number |= right.number;

                return;

            case BIT_AND:
                this.number &= right.number;

                return;
            }
        }

        //相等与不等比较
        if ( ( op == OPER_EQ ) || ( op == OPER_NE ) )
        {
            //类型不同时视为不相等
            boolean q = false;

            // Values of different types are never equal: 1 == true gives false, and any two nulls
            // are equal.
            if ( type == right.type )
            {
                switch ( type )
                {
                case JSNULL:
                    q = true;

                    break;

                case JSBOOL:
                case JSINT:
                    q = ( number == right.number );

                    break;

                default:
                    // Strings, objects, arrays and references compare through equals on the stored
                    // object. For references this means the two target JsValues are compared.
                    q = value.equals( right.value );
                }
            }

            if ( op == OPER_NE )
            {
                q = !q;
            }

            type   = JSBOOL;

            number = q ? 1 : 0;

            return;
        }

        /**
         * 对null的处理：
         * 左边是null时，+ - * / % || 取右边的值，> < >= <= && 结果为false
         * 右边是null时，> < >= <= && 结果为false，其余运算保持当前值
         */
        JsValue v = this;

        // Reached only when neither typed block returned. A null left operand with + - * / % or ||
        // takes over the right operand, and with a comparison or && becomes false.
        if ( v.type == JSNULL )
        {
            switch ( op )
            {
            case OPER_ADD:
            case OPER_SUB:
            case OPER_MUL:
            case OPER_DIV:
            case OPER_MOD:
            case OPER_OR:
                // The right operand is copied through assign, so a right-hand array is shared
                // rather than duplicated.
                assign( right );
                return;

            case OPER_GT:
            case OPER_LT:
            case OPER_GE:
            case OPER_LE:
            case OPER_AND:
                setBoolean( false );
                return;
            }
        }

        v = right;

        // A null right operand turns a comparison or && into false and leaves every other
        // operator's left value as is: 5 - null stays 5.
        if ( v.type == JSNULL )
        {
            switch ( op )
            {
            case OPER_GT:
            case OPER_LT:
            case OPER_GE:
            case OPER_LE:
            case OPER_AND:
                setBoolean( false );

                return;

            default:
                return;
            }
        }

        /**
         * 剩下两边都非null的情况只允许+，按字符串拼接
         */
        if ( op != OPER_ADD )
        {
            // Any non-null pair with an operator other than + stops here, for example a string
            // minus a number, or | between two booleans.
            throw new EngineException( 3, "Invalid operation: " + getTypeName( ) +" "+ operatorSymbol( op ) +" "+ right.getTypeName( ) );
        }

        // Concatenates the toString forms, so 3 + "a" gives "3a" and an array plus "x" gives its
        // bracketed text followed by x.
        setString( toString( ) + right.toString( ) );
    }

    /**
     * Turns a non-array into an empty unbound array first, then pads with null elements until
     * key.number is a valid index. It assigns into the existing element object, so every holder of
     * that element sees the new value.
     */
    public void setArrayElement( JsValue key, JsValue value )
    {
        if ( type != JSARRY )
        {
            type    = JSARRY;

            number = -1;
            this.value = new ObjectList( );
        }

        ObjectList array = (ObjectList) this.value;
        int   count = key.number - array.size( );

        // count is the shortfall minus one, and the post-decrement loop adds count + 1 elements.
        // With key 3 on an empty list it adds four, so index 3 exists. With key 1 on a list of
        // four it adds none.
        while ( count-- >= 0 )
        {
            array.add( new JsValue( ) );
        }

        ( (JsValue) array.get( key.number ) ).assign( value );
    }

    // 设置一个扩展的对象，强制使用对象类型
    public void setObject( Object v )
    {
        // Any non-null object becomes JSOBJ without inspection. A null argument makes this value
        // null instead.
        if ( v == null )
        {
            setNull( );
        }
        else
        {
            if ( type != JSOBJ )
            {
                type   = JSOBJ;
                number = 0;
            }

            this.value = v;
        }
    }

    public void setString( String str )
    {
        if ( str == null )
        {
            setNull( );
        }
        else
        {
            if ( type != JSSTR )
            {
                type   = JSSTR;
                number = 0;
            }

            value = str;
        }
    }

    public void setBoolean( boolean b )
    {
        if ( type != JSBOOL )
        {
            type = JSBOOL;
            value = null;

        }
        number = (b ? 1 : 0);
    }

    /** 条件判断：JSBOOL按值，JSNULL为false，其他类型抛出条件不是boolean的异常.*/
    public boolean isTruthy( )
    {
        switch(type)
        {
        case JSBOOL:
            return ( number != 0 );
 
        case JSNULL:
            return false;
        
        case JSREF:
        case JSARRY:
        case JSINT:
        case JSOBJ:
        case JSSTR:
        default:
            throw new EngineException( 2, "Condition not boolean" );
        }
    }

    /**
     * Stores a copy of v made through the copy constructor and returns the argument itself. Later
     * changes to the returned object therefore do not reach the stored element, although an array
     * argument's list stays shared.
     */
    public JsValue append( JsValue v )
    {
        if ( type != JSARRY )
        {
            type    = JSARRY;
            number = -1;
            value = new ObjectList( );
        }

        ( (ObjectList) value ).add( new JsValue( v ) );

        return v;
    }

    /**
     * Works like append, but places the copy through ObjectList.insert at key.number.
     */
    public JsValue putAt( JsValue key, JsValue v )
    {
        if ( type != JSARRY )
        {
            type    = JSARRY;
            number = -1;
            value = new ObjectList( );
        }

        ( (ObjectList) value ).insert( key.number, new JsValue( v ) );

        return v;
    }

    public void setNumber( int n )
    {
        if ( type != JSINT )
        {
            type    = JSINT;

            value = null;
        }

        this.number = n;
    }

    //逻辑运算布尔值为true
    public boolean isTrue( )
    {
        // Unlike isTruthy this never throws: anything other than a boolean true, null included,
        // gives false.
        return ( type == JSBOOL ) && ( number != 0 );
    }

    public int getNumber( )
    {
        return number;
    }

    public JsValue removeAt( JsValue key )
    {
        if ( type == JSARRY )
        {
            // Returns whatever ObjectList.removeAt returns for key.number. A non-array value gives
            // null.
            return (JsValue) ( (ObjectList) value ).removeAt( key.number );
        }

        return null;
    }

    /**
     * Sets the struct index that resolveElement passes to symbolTable.get. A non-array value first
     * gets an empty list, while an existing array keeps its elements.
     */
    public void bindStruct( int index )
    {
        if ( type != JSARRY )
        {
            type    = JSARRY;

            value = new ObjectList( );
        }

        this.number = index;
    }

    public String getString( )
    {
        // Only a cast: number and boolean values return null, and an array or host object throws
        // ClassCastException.
        return (String) value;
    }

    public void setReference( JsValue target )
    {
        if ( type != JSREF )
        {
            type   = JSREF;
            number = 0;
        }

        // Follows one level of reference, so pointing at a reference stores that reference's
        // target and chains never form.
        if ( target.type == JSREF )
        {
            target = (JsValue) target.value;
        }

        // Compared after unwrapping, so a reference to a reference that points back at this value
        // is also rejected.
        if ( target == this )
        {
            throw new EngineException( 4, "Self refer error" );
        }

        value = target;
    }

    public Object getObject( )
    {
        return value;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }

        if ( (obj instanceof JsValue) == false )
        {
            return false;
        }

        JsValue that = (JsValue) obj;

        // Follows the same rules as the == operator in applyBinary. hashCode below hashes the same
        // parts, so equal values hash alike.
        if ( type != that.type )
        {
            return false;
        }

        switch ( type )
        {
        case JSNULL:
            return true;
        case JSBOOL:
        case JSINT:
            return ( number == that.number );

        default:
            return value.equals( that.value );
        }
    }

    public ObjectList getArray( )
    {
        // Not a pure getter: any non-array value is converted to an empty unbound array, and its
        // old contents are lost.
        if ( type != JSARRY )
        {
            type    = JSARRY;
            value = new ObjectList( );
            number = -1;
        }

        return (ObjectList) value;
    }

    public JsValue dereference( )
    {
        if ( type == JSREF )
        {
            return (JsValue) value;
        }

        return this;
    }

    public int size( )
    {
        switch ( type )
        {
        case JSARRY:
            return ( (ObjectList) value ).size( );

        case JSSTR:
            return ( (String) value ).length( );

        case JSINT:
            // For numbers the size comes from BufferUtils.numberSize. Null, boolean, object and
            // reference values report 0.
            return BufferUtils.numberSize( number );
        }

        return 0;
    }

    @Override
    public int hashCode( )
    {
        switch ( type )
        {
        case JSNULL:
            return 0;
        case JSBOOL:
        case JSINT:
            return ( number );

        default:
            return value.hashCode( );
        }
    }

    public int getType( )
    {
        return type;
    }

    public String getTypeName( )
    {
        switch ( type )
        {
        case JSNULL:   return "null";
        case JSBOOL:   return "boolean";
        case JSINT:    return "number";
        case JSSTR:    return "string";
        case JSOBJ:    return "object";
        case JSARRY:   return "arrays";
        case JSREF:    return "refers";
        default:       return "object";
        }
    }

    public void setNull( )
    {
        type   = JSNULL;
        number = 0;
        value  = null;
    }

    @Override
    public String toString( )
    {
        switch ( type )
        {
        case JSNULL:
            // Null prints as the word jsnull rather than null.
            return "jsnull";
        case JSBOOL:
            return ( number == 0 ) ? "false" : "true";
        case JSINT:
            return String.valueOf(number);
        case JSARRY:
            return arrayToString( );

        default:
            return value.toString( );
        }
    }
}
