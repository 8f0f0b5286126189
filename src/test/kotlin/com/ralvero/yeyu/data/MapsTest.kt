/*
 * Feeds hand-written JSON to Maps' parsers and checks the model fields, the defaults for missing
 * keys and which inputs give null. fromMe and outgoing requests depend on the signed-in user, so
 * the tests pass user 7 or sign in as 7. Dates stay as sent or are cut to MM-dd or yyyy.MM.dd,
 * depending on the model.
 */
package com.ralvero.yeyu.data

import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Maps reads each model from the server's JSON (server-api.md section 4). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class MapsTest {
    private fun j(s: String): JsonElement = Api.json.parseToJsonElement(s)

    @Test fun message() {
        // senderId 7 equals the given user 7, so fromMe is true; location fields are copied and
        // createdAt stays as sent.
        val m = Maps.message(j("""{"conversationId":3,"id":11,"msgId":"m11","clientMsgId":"c-1","seq":4,"senderId":7,
            "type":6,"content":"[位置] 港口","latitude":1.5,"longitude":2.5,"locationName":"港口","createdAt":"2024-05-01T10:00:00"}"""), 7)!!
        assertEquals(listOf(11L, 3L, 4L, 7L), listOf(m.id, m.conversationId, m.seq, m.fromUserId))
        assertEquals(listOf("m11", "c-1", "[位置] 港口", "港口"), listOf(m.msgId, m.clientMsgId, m.text, m.locationName))
        assertEquals(listOf(true, false, false), listOf(m.fromMe, m.sending, m.recalled))
        assertEquals("2024-05-01T10:00:00", m.createdAt)
        assertEquals(1.5, m.latitude!!, 0.0)

        // status 2 marks recalled and a missing type gives 1; without conversationId the parser
        // returns null.
        val other = Maps.message(j("""{"conversationId":3,"senderId":8,"status":2}"""), 7)!!
        assertEquals(listOf(false, true, 1), listOf(other.fromMe, other.recalled, other.type))
        assertNull(Maps.message(j("""{"id":1}"""), 7))
    }

    @Test fun conversation() {
        // remark wins over nickname for the title, type 2 previews as [图片], and lastMsgAt comes
        // from lastMessage.createdAt.
        val single = Maps.conversation(j("""{"conversationId":5,"type":1,"unread":2,"pinned":true,"background":"/files/bg.png",
            "target":{"id":9,"nickname":"Li","remark":"老李","emoji":"🐱","avatar":"/files/a.png","online":true},
            "lastMessage":{"type":2,"status":1,"createdAt":"2024-05-01T09:00:00"},"seq":8,"lastReadSeq":6}"""))
        assertEquals(listOf("老李", "🐱", "/files/a.png", "[图片]"), listOf(single.title, single.emoji, single.avatar, single.lastMessage))
        assertEquals(listOf(5L, 9L, 8L, 6L), listOf(single.id, single.targetId, single.seq, single.lastReadSeq))
        assertEquals("2024-05-01T09:00:00", single.lastMsgAt)
        assertEquals(listOf(true, true, 2), listOf(single.pinned, single.online, single.unread))

        // A group titles from name, uses imgUrl as group avatar and status 2 as a recalled
        // preview, reads lastMsgAt at top level, and groupMuted with role 0 gives canNotSpeak.
        val group = Maps.conversation(j("""{"conversationId":6,"type":2,"lastMsgAt":"2024-05-02T08:00:00",
            "target":{"id":40,"name":"椰林","groupMuted":true,"imgUrl":"/files/g.png"},"lastMessage":{"type":1,"status":2,"content":"x"}}"""))
        assertEquals(listOf("椰林", "👥", "/files/g.png", "[消息已撤回]"), listOf(group.title, group.emoji, group.groupAvatar, group.lastMessage))
        assertEquals("2024-05-02T08:00:00", group.lastMsgAt)
        assertEquals(listOf(true, 0, true), listOf(group.groupMuted, group.myGroupRole, group.canNotSpeak))
        // Type 3 gets 🤖 even with a bare target.
        assertEquals("🤖", Maps.conversation(j("""{"conversationId":7,"type":3,"target":{"id":1}}""")).emoji)
    }

    @Test fun friendsAndRequests() {
        // Server-grouped lists keep their keys; a bare array is grouped by the display name's
        // initial, so amu (a remark) goes under A and 椰子 under #.
        val grouped = Maps.friendGroups(j("""{"groups":{"L":[{"id":2,"nickname":"Li","letter":"L"}]}}"""))
        assertEquals(listOf("Li"), grouped.getValue("L").map { it.name })
        val bare = Maps.friendGroups(j("""[{"id":3,"nickname":"bo"},{"id":4,"nickname":"阿木","remark":"amu"},{"id":5,"nickname":"椰子"}]"""))
        assertEquals(listOf("#", "A", "B"), bare.keys.toList())
        assertEquals("amu", bare.getValue("A").single().displayName)

        TestServer.signIn(7)
        // outgoing makes signed-in user 7 the fromId and the listed user the userId; an incoming
        // request with only from uses that id for both, and one with neither is null.
        val out = Maps.request(j("""{"id":1,"user":{"id":9,"nickname":"Li"},"message":"hi","outgoing":true,"createdAt":"2020-01-02T03:04:05"}"""))!!
        assertEquals(listOf(9L, 7L), listOf(out.userId, out.fromId))
        assertEquals("01-02", out.createdAt)
        val incoming = Maps.request(j("""{"id":2,"from":{"id":9},"status":0}"""))!!
        assertEquals(listOf(9L, 9L), listOf(incoming.userId, incoming.fromId))
        assertNull(Maps.request(j("""{"id":3}""")))
    }

    @Test fun groupAndNotice() {
        val g = Maps.group(j("""{"id":40,"groupNo":"700001","name":"椰林","ownerId":7,"memberCount":2,"myRole":2,
            "members":[{"user":{"id":7,"nickname":"me"},"role":2,"isMe":true,"groupNickname":"群主"},
                       {"user":{"id":9,"nickname":"Li"},"nickname":"小李"},{"role":1}]}"""))!!
        // displayName prefers groupNickname over nickname and the member without user is dropped;
        // myRole 2 makes iAmOwner true, while qrJoin true and joinType 1 are defaults.
        assertEquals(listOf("群主", "小李"), g.members.map { it.displayName })
        assertEquals(listOf(true, 1, true), listOf(g.qrJoin, g.joinType, g.iAmOwner))

        // operator is reduced to a nickname and createdAt to MM-dd.
        val n = Maps.notice(j("""{"id":1,"groupId":40,"type":"notice","content":"开会","operator":{"id":7,"nickname":"me"},"createdAt":"2020-03-04T05:06:07"}"""))
        assertEquals(listOf("me", "03-04"), listOf(n.operator, n.createdAt))
    }

    @Test fun momentsAndPosts() {
        // Media type 2 reads as video and a missing type as image; the entry without url is
        // dropped.
        val m = Maps.moment(j("""{"id":1,"user":{"id":9,"nickname":"Li"},"content":"海","media":[{"url":"/files/v.mp4","type":2},{"url":"/files/p.jpg"},{"type":1}],
            "likeCount":1,"likes":[{"id":7}],"comments":[{"id":5,"user":{"id":7},"replyTo":{"id":9},"content":"好","createdAt":"2020-01-01T10:00:00"}],"mine":false}"""))!!
        assertEquals("Li", m.user!!.nickname)
        assertEquals(listOf("video", "image"), m.media.map { it.type })
        assertEquals(9L, m.comments.single().replyTo!!.id)
        assertEquals(1, m.likes.size)
        assertEquals("01-01", m.comments.single().createdAt)

        // Post media types are strings, isHot becomes hot and publishedAt is reformatted to
        // yyyy.MM.dd; a post without id is null.
        val p = Maps.post(j("""{"id":2,"title":"快讯","content":"a\nb","isHot":true,"publishedAt":"2024-05-01T10:00:00",
            "media":[{"type":"video","url":"/files/v.mp4"},{"url":"/files/p.jpg"}],"author":{"id":3,"nickname":"椰数"},
            "comments":[{"id":4,"user":{"id":7},"content":"赞","createdAt":"2020-02-03T04:05:06"}]}"""))!!
        assertEquals(listOf(true, "2024.05.01", "椰数"), listOf(p.hot, p.publishedAt, p.author!!.nickname))
        assertEquals(listOf("video", "image"), p.media.map { it.type })
        assertEquals("02-03", p.comments.single().createdAt)
        assertNull(Maps.post(j("""{"title":"x"}""")))
    }

    @Test fun accountsAndWallet() {
        // Missing friendVerify and country code default to true and +86; without id the account is
        // null.
        val a = Maps.account(j("""{"id":7,"nickname":"me","phone":"138","beans":30,"hasPassword":true}"""))!!
        assertEquals(listOf(true, "+86", 30), listOf(a.friendVerify, a.countryCode, a.beans))
        assertNull(Maps.account(j("""{"nickname":"x"}""")))

        // Either current or isCurrent marks a bound account as current.
        assertEquals(listOf(true, true, false), listOf(
            Maps.boundAccount(j("""{"id":1,"current":true}""")).isCurrent,
            Maps.boundAccount(j("""{"id":2,"isCurrent":true}""")).isCurrent,
            Maps.boundAccount(j("""{"id":3}""")).isCurrent))

        // bizType RECHARGE gets its display title, and kicked given as 1 reads as true.
        val t = Maps.txn(j("""{"id":1,"bizType":"RECHARGE","changeAmount":-5,"afterBalance":25,"createdAt":"2020-06-07T08:09:10"}"""))
        assertEquals(listOf("充值", -5, "06-07"), listOf(t.title, t.changeAmount, t.createdAt))
        assertEquals(true, Maps.device(j("""{"id":1,"kicked":1}""")).kicked)
    }
}
