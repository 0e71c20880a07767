package Daldario.TLib;

/**
 * A request kept by the Cluster for a member that is not reached yet.
 */
class reg_msg
{
    PackedMsg msg;
}
